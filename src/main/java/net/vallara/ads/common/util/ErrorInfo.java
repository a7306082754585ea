/*
 * Carries an error code, a message and an optional extras map, and formats them into one readable
 * line.
 */
package net.vallara.ads.common.util;

import java.util.HashMap;
import java.util.Map;

public final class ErrorInfo {
    public int errorCode;
    public String errorMessage;
    private Map<String, Object> extras;

    public ErrorInfo(int i, String str) {
        this.errorCode = i;
        this.errorMessage = str;
    }

    public ErrorInfo(String str, Map<String, Object> map) {
        // Errors built from extras always get code 90.
        this.errorCode = 90;
        this.errorMessage = str;
        this.extras = map;
    }

    /**
     * Creates the map on first access so callers can put into it even when none was supplied; a
     * map given to the constructor is stored and returned as is.
     */
    public final Map<String, Object> getExtras() {
        if (this.extras == null) {
            this.extras = new HashMap();
        }
        return this.extras;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", new Object[]{Integer.valueOf(this.errorCode), this.errorMessage}));
        if (!(this.extras == null || this.extras.isEmpty())) {
            for (Map.Entry entry : this.extras.entrySet()) {
                // Null values print as the text null, as in Key:[a]--->[null].
                stringBuilder.append("  Key:[").append((String) entry.getKey()).append("]--->[").append(entry.getValue() == null ? "null" : entry.getValue()).append("]");
            }
        }
        return stringBuilder.toString();
    }
}
