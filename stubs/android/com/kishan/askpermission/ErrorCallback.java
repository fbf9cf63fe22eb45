// Small stand-in for the AskPermission library (com.kishan.askpermission), which is not served here.
package com.kishan.askpermission;

public interface ErrorCallback {
    /** A permission was refused before: explain, then call {@link PermissionInterface#onDialogShown()} to ask again. */
    void onShowRationalDialog(PermissionInterface permissionInterface, int requestCode);

    /** A permission is blocked ("don't ask again"): {@link PermissionInterface#onSettingsShown()} opens the app settings. */
    void onShowSettings(PermissionInterface permissionInterface, int requestCode);
}
