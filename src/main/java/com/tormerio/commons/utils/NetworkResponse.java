package com.tormerio.commons.utils;

/**
 * A failed request's code and message; the codes below zero are the request's own failures.
 */
public class NetworkResponse {
    private final int code;
    private final String message;

    public NetworkResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "NetworkResponse{code=" + code + ", message=" + message + "}";
    }
}
