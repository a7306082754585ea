/*
 * Carries an error code and message and renders them for logs as ErrorCode:[code]
 * ErrorMessage:[message]. Each entry of the extras map adds a line Key:[k]--->[v]; a null or empty
 * map adds none, e.g. code 5 with message "x" gives ErrorCode:[5] ErrorMessage:[x].
 */
package net.vallara.logevent.util;

import java.util.Map;

public final class LogError {
    private Map<String, Object> extras;
    public int errorCode;
    private String errorMessage;

    public LogError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", new Object[]{Integer.valueOf(this.errorCode), this.errorMessage}));
        if (!(this.extras == null || this.extras.isEmpty())) {
            for (Map.Entry<String, Object> entry : this.extras.entrySet()) {
                stringBuilder.append("\nKey:[").append(entry.getKey()).append("]--->[").append(entry.getValue()).append("]");
            }
        }
        return stringBuilder.toString();
    }
}
