/*
 * Lazily created singleton that interprets a permission result and returns true only when every
 * result is granted. Otherwise it looks for permissions the user blocked permanently and lists
 * their names in a dialog that offers to open this app's system settings page.
 */
package com.norsalix.game.colorfy.permission.rationale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.norsalix.game.colorfy.permission.ShareSource;

import java.util.ArrayList;
import java.util.List;

public final class DefaultRationaleChecker implements RationaleChecker {

    private static DefaultRationaleChecker instance;

    public static DefaultRationaleChecker getInstance() {
        if (instance == null) {
            instance = new DefaultRationaleChecker();
        }
        return instance;
    }

    @Override
    public boolean handleResult(final Activity activity, String[] permissions, int[] grantResults) {
        // An empty results array leaves this true, so the method returns true with no dialog.
        boolean allPermissionsGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (allPermissionsGranted) {
            return true;
        }

        // Permissions denied with "don't ask again" can only be granted from the system settings
        List<String> unGrantedList = new ArrayList<>();
        // Reads grantResults at the same index as permissions, so the two arrays must have
        // matching lengths.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                unGrantedList.add(permissions[i]);
            }
        }

        // When every denial can still be asked again, no dialog appears and false is still
        // returned.
        if (unGrantedList.size() > 0) {
            String permissionNames = ShareSource.getInstance().getPermissionNames(unGrantedList);
            String message = ShareSource.MESSAGE_PREFIX + permissionNames + ShareSource.MESSAGE_SUFFIX;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setPositiveButton(ShareSource.POSITIVE_BUTTON, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the app details settings screen for this package, where blocked
                    // permissions can be turned on.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                }
            });
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton(ShareSource.NEGATIVE_BUTTON, null);
            builder.show();
        }
        return false;
    }
}
