/*
 * Public entry point to attribution: start begins AppsFlyer tracking only when consent is
 * ACCEPTED, and getAttributionInfo returns what AppsFlyerPublisher rebuilds from stored conversion
 * data. AttributionInfo is a plain holder whose field defaults remain when no data is stored.
 */
package net.vallara.common.analytics.attribution;

import android.content.Context;

import com.tormerio.app.framework.ConsentManager;

import org.json.JSONObject;

public final class AttributionHelper {

    public static String tag;


    public static AttributionInfo getAttributionInfo(Context context) {
        return AppsFlyerPublisher.parseAttributionInfo(context);
    }

    public static void start() {
        // Any other consent state leaves tracking unstarted; this method does not retry later.
        if (ConsentManager.getConsentState() == ConsentManager.ConsentState.ACCEPTED) {
            AppsFlyerPublisher.startTracking();
        }
    }

    public static final class AttributionInfo {

        public boolean isSearch;
        public enum OrganicType {
            UNKNOWN,//空值，一般来说不应该出现这一条，只有在解析错误的时候才会出现
            ORGANIC,
            NON_ORGANIC;

            @Override
            public final String toString() {
                // Every case falls through to the constant name.
                switch (this) {
                    case UNKNOWN:
                    case ORGANIC:
                    case NON_ORGANIC:
                    default:
                        return super.toString();
                }
            }
        }

        public enum Gender {
            UNKNOWN,
            MALE,
            FEMALE;

            @Override
            public final String toString() {
                // UNKNOWN prints as an empty string, while MALE and FEMALE print their names.
                switch (this) {
                    case MALE:
                    case FEMALE:
                        return super.toString();
                    case UNKNOWN:
                    default:
                        return "";
                }
            }
        }

        /**
         * ORGANIC here and isDefault true are what callers see when no conversion data was stored.
         */
        public OrganicType organicType = OrganicType.ORGANIC;
        public String mediaSource = "";
        public String campaignId = "";
        public String campaign = "";
        public String adsetAge = "";
        public Gender gender = Gender.UNKNOWN;
        public String agency = "";
        public String adset = "";
        public String adsetId = "";
        String adgroup = "";
        String adgroupId = "";
        public String channel = "";
        public String adId = "";


        public boolean isDefault = true;
        /**
         * Has no default and stays null until parseAttributionInfo fills it.
         */
        String salePoint;
        boolean isPaid = false;
        boolean isFacebook = false;
        public JSONObject rawData;
    }
}
