/*
 * A compile-time constant, so code reading it inlines the value when compiled.
 */
package net.vallara.ads.common.util;

/**
 * Version of this ad SDK; the splash config is cached against it.
 */
public final class SdkInfo {
    public static final int version = 1;
}
