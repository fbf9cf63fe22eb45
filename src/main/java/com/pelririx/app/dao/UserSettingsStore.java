/*
 * Persists the user-settings part of a profile response as JSON in shared preferences under one
 * key. Each save overwrites the value, and each read parses it back.
 */
package com.pelririx.app.dao;

import android.content.Context;

import com.pelririx.app.model.response.UserProfileRes;
import com.pelririx.app.prefs.SharedPrefsHelper;
import com.pelririx.app.utils.JsonUtils;

public class UserSettingsStore {
    private static UserSettingsStore instance;
    private Context context;

    private UserSettingsStore(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is used for every later read and write.
     */
    public static UserSettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (UserSettingsStore.class) {
                instance = new UserSettingsStore(context);
            }
        }
        return instance;
    }

    public void saveUserSettings(UserProfileRes.UserSettings userSettings) {
        SharedPrefsHelper.putString(context, "user_settings_for_profile", JsonUtils.toJson(userSettings, UserProfileRes.UserSettings.class));
    }

    /**
     * Nothing is cached in memory; each call parses the stored string again and returns a new
     * object.
     */
    public UserProfileRes.UserSettings getUserSettings() throws Exception {
        return JsonUtils.fromJson(SharedPrefsHelper.getString(context, "user_settings_for_profile"), UserProfileRes.UserSettings.class);
    }
}
