/*
 * Turns an app file into a content URI through the FileProvider whose authority is the package
 * name plus ".fileprovider".
 */
package com.talsaria.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Content URIs for sharing the app's files with other apps, served by the app's FileProvider
 * (authority "&lt;package&gt;.fileprovider").
 */
public final class FileUriHelper {

    private FileUriHelper() {
    }

    public static Uri getUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider is configured to share.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
