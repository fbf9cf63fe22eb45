// Small stand-in for the AskPermission library (com.kishan.askpermission), which is not served here.
package com.kishan.askpermission;

public interface PermissionInterface {
    /** Asks for the permissions again. */
    void onDialogShown();

    /** Opens this app's page in the system settings. */
    void onSettingsShown();
}
