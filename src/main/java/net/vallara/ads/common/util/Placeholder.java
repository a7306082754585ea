/*
 * Declares an empty final class with no fields or methods.
 */
package net.vallara.ads.common.util;

public final class Placeholder {
}
