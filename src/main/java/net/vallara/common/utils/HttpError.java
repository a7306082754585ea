/*
 * Holds an HTTP error code and message and formats them, with any extras, for logging.
 */
package net.vallara.common.utils;

import java.util.Map;

public class HttpError {
    private int errorCode;
    public String errorMessage;

    private Map<String, Object> extras;

    public HttpError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Produces text such as ErrorCode:[404] ErrorMessage:[Not Found]. It adds one
        // Key:[k]--->[v] line per extra only when extras is non-null and non-empty.
        StringBuilder descriptionBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", errorCode, errorMessage));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> pair : extras.entrySet()) {
                descriptionBuilder.append("\nKey:[");
                descriptionBuilder.append(pair.getKey());
                descriptionBuilder.append("]--->[");
                descriptionBuilder.append(pair.getValue());
                descriptionBuilder.append("]");
            }
        }
        return descriptionBuilder.toString();
    }
}
