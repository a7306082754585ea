/*
 * Builds a per-app permission name by appending a fixed suffix to the caller's package name.
 */
package net.vallara.common.security;

import android.content.Context;

/**
 * Framework Permission
 */
public final class FrameworkPermission {

    public static String getPermission(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }
}
