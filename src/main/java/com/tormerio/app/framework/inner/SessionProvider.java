/*
 * Keeps three counters in a private preferences file: all sessions, sessions of the current
 * version code, and the version code those sessions were counted for. The static countSession
 * updates them directly. call() reads them through the ContentProvider interface, for code that
 * reaches the provider by its content URI. The other provider operations return null or 0.
 */
package com.tormerio.app.framework.inner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tormerio.app.utils.AppVersion;

/**
 * Counts the sessions since installation and since the current version was installed, and answers
 * whether the current session is the first of either through call():
 * METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION and METHOD_IS_FIRST_SESSION_SINCE_UPGRADE give the
 * answer as the boolean EXTRA_IS_FIRST_SESSION.
 */
public class SessionProvider extends ContentProvider {
    private static final String PREFS_FILE = "framework_session";
    private static final String KEY_SESSION_COUNT = "session_count";
    private static final String KEY_VERSION_SESSION_COUNT = "version_session_count";
    private static final String KEY_SESSION_VERSION_CODE = "session_version_code";

    /**
     * The authority is the package name plus ".framework_session"; it must match the authority the
     * provider is declared with.
     */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".framework_session");
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since the preferences are opened on each use.
        return true;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Counts a new session; HSApplication calls it when the first activity starts.
     */
    public static synchronized void countSession(Context context) {
        // Class-level synchronized, so two counts cannot read the same old values and both write
        // the same totals.
        SharedPreferences prefs = getPreferences(context);
        int versionCode = AppVersion.getVersionCode();
        // The per-version count restarts at 1 when the stored code differs from the current one
        // (-1 when none is stored). Example: stored code 10 with 4 sessions, 9 in total, now
        // running 11: the total becomes 10, the version count 1, and the code 11.
        int versionSessions = prefs.getInt(KEY_SESSION_VERSION_CODE, -1) == versionCode
                ? prefs.getInt(KEY_VERSION_SESSION_COUNT, 0) + 1 : 1;
        // apply writes to disk later but updates the in-memory values at once, so a call() in the
        // same process right after sees the new counts.
        prefs.edit()
                .putInt(KEY_SESSION_COUNT, prefs.getInt(KEY_SESSION_COUNT, 0) + 1)
                .putInt(KEY_VERSION_SESSION_COUNT, versionSessions)
                .putInt(KEY_SESSION_VERSION_CODE, versionCode)
                .apply();
    }

    /**
     * Before the first session has started the count is 0, which also counts as the first session.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        SharedPreferences prefs = getPreferences(getContext());
        int sessions = prefs.getInt(KEY_SESSION_COUNT, 0);
        int versionSessions = prefs.getInt(KEY_VERSION_SESSION_COUNT, 0);
        boolean firstSession;
        if ("METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION".equals(method)) {
            // A count of 0 or 1 gives true; 2 gives false.
            firstSession = sessions <= 1;
        } else if ("METHOD_IS_FIRST_SESSION_SINCE_UPGRADE".equals(method)) {
            // An upgrade means earlier sessions ran another version.
            firstSession = versionSessions <= 1 && sessions > versionSessions;
        } else {
            // An unknown method gets null rather than a Bundle holding false.
            return null;
        }
        Bundle result = new Bundle();
        result.putBoolean("EXTRA_IS_FIRST_SESSION", firstSession);
        return result;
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
