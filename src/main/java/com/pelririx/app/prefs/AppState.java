/*
 * Records UI state in shared preferences through SharedPrefsHelper: the open chat id, a foreground
 * flag and two running flags. The getters read the preferences and never the static fields, so the
 * stored value is what callers see. The static fields are written here but never read.
 */
package com.pelririx.app.prefs;

import android.content.Context;

public class AppState {
    private static String currentChatId;
    private static Boolean appForeground;

    public static String getCurrentChatId(Context context) {
        // Returns an empty string rather than null when no chat is set, because putString removes
        // the key for a null or empty id and getString falls back to "".
        return SharedPrefsHelper.getString(context, "currentChatId");
    }

    public static void setCurrentChatId(String chatId, Context context) {
        AppState.currentChatId = chatId;
        SharedPrefsHelper.putString(context, "currentChatId", chatId);
    }

    public static boolean isAppForeground(Context context) {
        // Reads false until setAppForeground has stored a value.
        return SharedPrefsHelper.getBooleanWithDefault(context, "appForeground", false);
    }

    public static void setAppForeground(boolean appForeground, Context context) {
        AppState.appForeground = appForeground;
        SharedPrefsHelper.putBoolean(context, "appForeground", appForeground);
    }

    /**
     * These flags are only written here; this class has no getter for them.
     */
    public static void setActivityFragmentRunning(boolean running, Context context) {
        SharedPrefsHelper.putBoolean(context, "isActivityFragmentRunning", running);
    }
    
    public static void setHomeActivityRunning(boolean running, Context context) {
        SharedPrefsHelper.putBoolean(context, "isHomeActivityRunning", running);
    }
}
