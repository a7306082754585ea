/*
 * Lazily created singleton that filters a permission list down to the entries not yet granted. It
 * asks the system for only those and returns whether everything was already held.
 */
package com.norsalix.game.colorfy.permission.check;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class DefaultPermissionChecker implements PermissionChecker {

    private static DefaultPermissionChecker instance;

    public static DefaultPermissionChecker getInstance() {
        if (instance == null) {
            instance = new DefaultPermissionChecker();
        }
        return instance;
    }

    @Override
    public boolean checkPermissions(Activity activity, List<String> permissions, int requestCode) {
        // Below Android 6.0 permissions are granted at install, so the check reports success
        // without querying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> unPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                unPermissions.add(permission);
            }
        }

        // An empty input list also lands here and returns true without a request. For example, if
        // only storage write is missing, a one-element array is requested under the caller's
        // request code.
        if (unPermissions.size() == 0) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, unPermissions.toArray(new String[unPermissions.size()]), requestCode);
            return false;
        }
    }
}
