/*
 * Holds the constants of the save-and-share permission request and its settings alert, and turns a
 * list of permissions into the names shown to the user. A single instance is created lazily and
 * reused.
 */
package com.norsalix.game.colorfy.permission;

import android.Manifest;

import java.util.List;

/**
 * The permission request for saving and sharing pictures: its request code and the texts of the
 * alert that sends the user to the app's settings for permissions denied for good.
 */
public final class ShareSource {
    public static final int REQUEST_CODE = 1001;
    public static final String MESSAGE_PREFIX = "Please allow ";
    public static final String MESSAGE_SUFFIX = " in Settings to save and share pictures.";
    public static final String POSITIVE_BUTTON = "Settings";
    public static final String NEGATIVE_BUTTON = "Cancel";

    private static ShareSource instance;

    public static ShareSource getInstance() {
        if (instance == null) {
            // Created on the first call; every later call returns this same object.
            instance = new ShareSource();
        }
        return instance;
    }

    /**
     * The names the user knows the permissions by, each once, e.g. "Storage, Phone".
     */
    public String getPermissionNames(List<String> permissions) {
        StringBuilder names = new StringBuilder();
        for (String permission : permissions) {
            // Only READ_PHONE_STATE maps to Phone; every other permission, whatever it is, is
            // reported as Storage.
            String name = Manifest.permission.READ_PHONE_STATE.equals(permission) ? "Phone" : "Storage";
            // Searching the text built so far keeps each name once. [READ_EXTERNAL_STORAGE,
            // WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE] gives "Storage, Phone", and an empty list
            // gives an empty string.
            if (names.indexOf(name) < 0) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(name);
            }
        }
        return names.toString();
    }
}
