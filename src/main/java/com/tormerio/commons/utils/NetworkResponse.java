/*
 * Both fields are final and set only by the constructor. toString formats them as, e.g.,
 * NetworkResponse(-107, timeout).
 */
package com.tormerio.commons.utils;

/**
 * The error of a failed request: the HTTP layer's negative code (-1 exception, -101 rerun,
 * -102 file, -103 URL, -104 canceled, -105 I/O, -106 hash key, -107 timeout) and its message.
 */
public final class NetworkResponse {
    public final int code;
    public final String message;

    public NetworkResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "NetworkResponse(" + code + ", " + message + ")";
    }
}
