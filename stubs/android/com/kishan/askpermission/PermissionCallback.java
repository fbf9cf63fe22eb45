// Small stand-in for the AskPermission library (com.kishan.askpermission), which is not served here.
package com.kishan.askpermission;

public interface PermissionCallback {
    void onPermissionsGranted(int requestCode);

    void onPermissionsDenied(int requestCode);
}
