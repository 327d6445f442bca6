/*
 * Checks runtime permissions against an activity and asks the system only for those not yet
 * granted. The multi-permission method filters the list through checkPermission and sends one
 * request, while the single-permission method runs its callback at once when the permission is
 * already held. Results of any request arrive later through the activity's permission-result
 * callback under the given request code.
 */
package com.bralelin.qsrj;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean checkPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkAndRequestMorePermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        // When every permission is already granted, no request is made and so no permission result
        // is delivered.
        if (!denied.isEmpty()) {
            activity.requestPermissions(denied.toArray(new String[0]), requestCode);
        }
    }

    /**
     * The callback runs only when the permission is already held; after a request it is not run
     * here.
     */
    public static void checkAndRequestPermission(Activity activity, String permission, int requestCode, Runnable callback) {
        if (checkPermission(activity, permission)) {
            callback.run();
        } else {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
