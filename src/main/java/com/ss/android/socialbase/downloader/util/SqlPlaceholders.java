/*
 * Appends comma-separated SQL fragments to a caller's StringBuilder and returns the same builder
 * for chaining: bind placeholders, quoted names, and name=? assignments, optionally prefixed with
 * a table name.
 */
package com.ss.android.socialbase.downloader.util;

public final class SqlPlaceholders {
    /**
     * size 3 appends "?,?,?", while a size of 0 or less appends nothing.
     */
    public static StringBuilder appendPlaceholders(StringBuilder sb, int size) {
        for (int i = 0; i < size; ++i) {
            if (i < size - 1) {
                sb.append("?,");
            } else {
                sb.append('?');
            }
        }

        return sb;
    }

    /**
     * Table t with values {"a","b"} appends t."a"=?,t."b"=?; a null array throws
     * NullPointerException.
     */
    public static StringBuilder appendQualifiedEquals(StringBuilder sb, String tableName, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            String value = values[i];
            sb.append(tableName).append(".\"").append(value).append('\"').append("=?");

            if (i < values.length - 1) {
                sb.append(',');
            }
        }

        return sb;
    }

    /**
     * Values {"a","b"} append "a","b", with no comma after the last.
     */
    public static StringBuilder appendQuotedList(StringBuilder sb, String[] values) {
        int length = values.length;
        for (int i = 0; i < length; ++i) {
            String value = values[i];
            sb.append('\"').append(value).append('\"');

            if (i < length - 1) {
                sb.append(',');
            }
        }

        return sb;
    }

    /**
     * Values {"a","b"} append "a"=?,"b"=?.
     */
    public static StringBuilder appendEqualsPlaceholders(StringBuilder sb, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            String value = values[i];
            sb.append('\"').append(value).append('\"')
                    .append("=?");
            if (i < values.length - 1) {
                sb.append(',');
            }
        }

        return sb;
    }
}
