/*
 * Describes a failure by either a numeric code or a string key, plus a message, an optional map of
 * extra details that is created on first use, and an optional nested cause. Getters turn null key
 * and message into empty strings, and toString renders all of these parts in one line.
 */
package net.vallara.common.error;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class AcbError {
    public static String INVALID_ARGUMENT = "invalid_argument";

    private int code;
    private String key;
    private String message;
    private Map<String, Object> userInfo;
    private AcbError cause;

    /**
     * Numeric-code form; key stays null, so toString shows the code.
     */
    public AcbError(int c, String msg) {
        this.code = c;
        this.message = msg;
    }

    /**
     * Key form; code stays 0, but toString shows the key instead.
     */
    public AcbError(String k, String msg) {
        this.key = k;
        this.message = msg;
    }

    public AcbError(String k, String msg, byte unused) {
        this.key = k;
        this.message = msg;
        this.userInfo = null;
    }

    /**
     * The map is created only on the first putUserInfo, so an error without details carries no
     * map.
     */
    private Map<String, Object> ensureUserInfo() {
        if (this.userInfo == null) {
            this.userInfo = new HashMap();
        }
        return this.userInfo;
    }

    public final String getKey() {
        return this.key == null ? "" : this.key;
    }

    /**
     * A repeated key overwrites the previous value.
     */
    public final void putUserInfo(String key, Object value) {
        ensureUserInfo().put(key, value);
    }

    public final String getMessage() {
        return this.message == null ? "" : this.message;
    }

    @Override
    public final String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("AcbError(");
        // A key takes precedence over the code, so only one of them is printed.
        if (this.key != null) {
            builder.append("key=");
            builder.append(this.key);
        } else {
            builder.append("code=");
            builder.append(this.code);
        }
        if (!TextUtils.isEmpty(this.message)) {
            builder.append(",message=");
            builder.append(this.message);
        }
        // Example output: key "timeout", message "slow" and userInfo {a=1} give
        // AcbError(key=timeout,message=slow,userInfo={a:1}).
        if (this.userInfo != null) {
            if (!this.userInfo.isEmpty()) {
                builder.append(",userInfo={");
                boolean first = true;
                for (Map.Entry<String, Object> entry : this.userInfo.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(",");
                    }
                    builder.append(entry.getKey());
                    builder.append(":");
                    builder.append(entry.getValue());
                }
                builder.append("}");
            }
        }
        if (this.cause != null) {
            builder.append(",original=");
            builder.append(this.cause.toString());
        }
        builder.append(")");
        return builder.toString();
    }
}
