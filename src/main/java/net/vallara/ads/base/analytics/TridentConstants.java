/*
 * Holds four public, mutable static string keys, null until assigned.
 */
package net.vallara.ads.base.analytics;

public final class TridentConstants {
	public static String keyFirst;
	public static String keySecond;
	public static String keyThird;
	public static String keyFourth;
}
