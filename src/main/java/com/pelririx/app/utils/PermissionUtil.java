/*
 * Helpers for runtime permissions: an API-level check for whether they apply, and a request for
 * write access to external storage.
 */
package com.pelririx.app.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

    /**
     * Android hands this code back with the result in the activity's onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 11;

    /**
     * Runtime permissions exist from Android 6.0 (API 23).
     */
    public static boolean isVersionMarshmallowAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void requestWriteExternalPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
