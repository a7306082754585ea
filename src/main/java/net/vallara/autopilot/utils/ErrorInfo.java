/*
 * Carries an error code and a message, with optional extras that toString appends.
 */
package net.vallara.autopilot.utils;

import java.util.Map;

public final class ErrorInfo {
    private Map<String, Object> extras;
    private String message;
    public int code;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final String toString() {
        // For code -1 and message "x" this starts "ErrorCode:[-1] ErrorMessage:[x]", followed by
        // one "Key:[k]--->[v]" line per extra when extras is non-empty.
        StringBuilder str = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> item : extras.entrySet()) {
                str.append("\nKey:[").append(item.getKey()).append("]--->[")
                   .append(item.getValue()).append("]");
            }
        }
        return str.toString();
    }
}
