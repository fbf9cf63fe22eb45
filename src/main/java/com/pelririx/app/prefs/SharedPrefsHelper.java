/*
 * Wraps one private preferences file named "store" with typed put and get helpers that all share
 * it. Every setter except clearAll skips a null context and commits synchronously. Every getter
 * returns its default when the context is null or the key is missing. Strings are handled
 * specially: writing a null or empty string removes the key.
 */
package com.pelririx.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPrefsHelper {
    private static SharedPreferences getPrefs(Context context) {
        // All helpers call this, so every key from SessionPrefs and AppState lives in the same
        // file.
        return context.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int val) {
        if (context != null) {
            // commit writes on the calling thread before returning; its success result is ignored.
            getPrefs(context).edit().putInt(key, val).commit();
        }
    }

    public static void putLong(Context context, String key, long val) {
        if (context != null) {
            getPrefs(context).edit().putLong(key, val).commit();
        }
    }

    public static void putString(Context context, String key, String val) {
        if (context != null) {
            SharedPreferences.Editor edit = getPrefs(context).edit();
            // TextUtils.isEmpty is true for both null and "", so neither value is ever stored; the
            // key is removed instead.
            if (TextUtils.isEmpty(val)) {
                edit.remove(key);
            } else {
                edit.putString(key, val);
            }
            edit.commit();
        }
    }

    public static void putBoolean(Context context, String key, boolean val) {
        if (context != null) {
            getPrefs(context).edit().putBoolean(key, val).commit();
        }
    }

    public static String getString(Context context, String key) {
        // With a null context this comes down to returning "" through getStringWithDefault.
        return context != null ? getPrefs(context).getString(key, "") : getStringWithDefault(context, key, "");
    }

    public static String getStringWithDefault(Context context, String key, String defValue) {
        return context != null ? getPrefs(context).getString(key, defValue) : defValue;
    }

    public static int getInt(Context context, String key) {
        return context != null ? getPrefs(context).getInt(key, 0) : 0;
    }

    public static long getLong(Context context, String key) {
        return context != null ? getPrefs(context).getLong(key, 0) : 0;
    }

    public static boolean getBoolean(Context context, String key) {
        // Short-circuits to false when the context is null.
        return context != null && getBooleanWithDefault(context, key, false);
    }

    public static boolean getBooleanWithDefault(Context context, String key, boolean defVal) {
        return context != null ? getPrefs(context).getBoolean(key, defVal) : defVal;
    }

    /**
     * Precondition: unlike the other helpers, this needs a non-null context. It removes every key
     * in the file, including all the session and app state.
     */
    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.commit();
    }
}
