/*
 * Checks and requests runtime permissions for an activity. hasRWPermissions is true only when both
 * the read and write storage permissions are granted. requestRWPermissions asks for those two
 * through requestPermissions, which first drops any already granted. The answer to a request
 * arrives in the activity's permission result callback under requestCode.
 */
package com.talmerio.android_util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class AppUtil {

    private AppUtil() {
    }

    public static boolean hasRWPermissions(Activity activity) {
        return isGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestRWPermissions(Activity activity, int requestCode) {
        requestPermissions(activity, requestCode,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks only for the permissions not granted yet; nothing is asked when all are.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The array holds the missing permissions in the order given. When nothing is
            // requested, the activity's result callback is not called either.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    private static boolean isGranted(Activity activity, String permission) {
        // A permission counts as missing unless its check returns PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
