package com.baidu.a.a;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name d (the native error codes); the SDK is
 * not served.
 */
public enum d {
    LOAD_AD_FAILED
}
