/*
 * Request wrapping one UserProfileRes.UserSettings value.
 */
package com.pelririx.app.model.request;

import com.pelririx.app.model.response.UserProfileRes;

public class UpdateSettingReq {
    public UserProfileRes.UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserProfileRes.UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * The field is public as well as having a getter and setter, so callers can assign it
     * directly.
     */
    public UserProfileRes.UserSettings userSettings;
}
