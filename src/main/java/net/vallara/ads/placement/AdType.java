/*
 * Enumerates five ad formats, each holding a list name and a tag string assigned once by its
 * constructor.
 */
package net.vallara.ads.placement;

public enum AdType
{
	NATIVE("nativeAds", "nativead"),
	EXPRESS("expressAds", "expressad"),
	INTERSTITIAL("interstitialAds", "interstitialad"),
	REWARDED_VIDEO("rewardedAds", "rewardedvideoad"),
    SPLASH("splashAds", "splashad");

	
	public String listName;
	public String tag;

	AdType(String listName, String tag) {
		this.listName = listName;
		this.tag = tag;
	}

}
