/*
 * Contract for checking a permission list and requesting the missing ones under a given request
 * code.
 */
package com.norsalix.game.colorfy.permission.check;

import android.app.Activity;

import java.util.List;

public interface PermissionChecker {
    boolean checkPermissions(Activity activity, List<String> permissions, int requestCode);
}
