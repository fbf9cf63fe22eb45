// Small stand-in for the AskPermission library (com.kishan.askpermission), which is not served here.
package com.kishan.askpermission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission request: granted permissions are reported at once; otherwise a headless
 * framework fragment added to the activity asks the system and reports the answer.
 */
public class AskPermission {

    private AskPermission() {
    }

    public static class Builder {
        private final Activity activity;
        private String[] permissions = new String[0];
        private PermissionCallback callback;
        private ErrorCallback errorCallback;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setErrorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public void request(int requestCode) {
            if (allGranted(activity, permissions)) {
                callback.onPermissionsGranted(requestCode);
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = permissions;
            fragment.requestCode = requestCode;
            fragment.callback = callback;
            fragment.errorCallback = errorCallback;
            activity.getFragmentManager().beginTransaction()
                    .add(fragment, "askpermission-" + requestCode).commitAllowingStateLoss();
        }
    }

    static boolean allGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Headless fragment that owns one request and removes itself once it is answered. */
    public static class RequestFragment extends Fragment implements PermissionInterface {
        String[] permissions;
        int requestCode;
        PermissionCallback callback;
        ErrorCallback errorCallback;
        private Context appContext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            appContext = getActivity().getApplicationContext();
            if (callback == null) {
                // Re-created by the system after a restart: the request's callbacks are gone.
                remove();
            } else if (errorCallback != null && shouldShowRationale()) {
                errorCallback.onShowRationalDialog(this, requestCode);
            } else {
                requestPermissions(permissions, requestCode);
            }
        }

        @Override
        public void onRequestPermissionsResult(int code, String[] requested, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                remove();
                callback.onPermissionsGranted(requestCode);
            } else if (errorCallback == null || shouldShowRationale()) {
                remove();
                callback.onPermissionsDenied(requestCode);
            } else {
                // Refused with "don't ask again": only the settings can grant it now.
                errorCallback.onShowSettings(this, requestCode);
                remove();
            }
        }

        private boolean shouldShowRationale() {
            for (String permission : permissions) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDialogShown() {
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onSettingsShown() {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + appContext.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }

        private void remove() {
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
