/*
 * Exposes a content provider whose only answer is to the refresh method. call() returns an empty
 * Bundle for that method and null for any other. The data methods return null or 0, so the
 * provider never serves or stores rows.
 */
package net.vallara.common.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Answers METHOD_REFRESH_CONFIG, which the attribution asks for once it knows the install's
 * source. The app's config is the one shipped in assets (ConfigReader) and has no remote part,
 * so a refresh finds nothing new.
 */
public final class RemoteConfigProvider extends ContentProvider {
    public static Uri getContentUri(Context context) {
        // The authority is the package name plus ".remoteconfig" and must match the one declared
        // in the manifest.
        return Uri.parse("content://" + context.getPackageName() + ".remoteconfig");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the exact method name gets a non-null reply, and the arguments are ignored.
        return "METHOD_REFRESH_CONFIG".equals(method) ? new Bundle() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
