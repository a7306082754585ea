/*
 * Holds, in one static mutable list, the permissions the activity base requests: phone state plus
 * external storage write and read.
 */
package com.norsalix.game.colorfy.permission;

import android.Manifest;

import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public final class ShareStrings {
    public static final List<String> permissions = new ArrayList<>();

    static {
        // Runs first, before any entry is added, when the class loads.
        ScreenUtils.preparePermissions();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
