/*
 * Declares the callbacks an activity hands off to a helper object. They cover activity teardown,
 * activity results with a boolean return, and permission state checks, rationale flags and
 * permission requests.
 */
package com.evrivel.ue4;

import android.content.Intent;

public interface ActivityCallbacks {
    // Activity lifecycle
    public void onDestroy();

    // Activity results
    public boolean onActivityResult(int requestCode, int resultCode, Intent data);

    // Permissions
    public boolean isReady();
    // Returns whether it was previously determined that the permissions were granted
    public  boolean hasPermission(String permission);
    public  boolean hasAllPermissions(String[] permissions);
    // Returns the flags associated with the rationale of each permission in the list
    public boolean checkPermissionsRationale(String[] permissions, boolean[] rationaleFlags);
    public void requestPermission(String permission);
    public boolean isAllowed();
}
