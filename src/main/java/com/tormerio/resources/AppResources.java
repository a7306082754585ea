/*
 * Holds fixed int identifiers in three nested classes of public static final fields, with no other
 * logic.
 */
package com.tormerio.resources;

public final class AppResources {

    public static final class GdprAlertIds {
        public static final int gdpr_alert_button_agree = 2131755092;
        public static final int gdpr_alert_button_continue = 2131755093;
        public static final int gdpr_alert_button_no = 2131755094;
        public static final int gdpr_alert_button_read = 2131755095;
        /**
         * Fields assigned in the static block below, rather than at their declaration, are not
         * constant expressions in Java. Other classes read them at run time instead of inlining
         * them, and they cannot be used as switch case labels.
         */
        public static final int gdpr_alert_content_agree;
        public static final int gdpr_alert_content_continue;
        public static final int gdpr_alert_title;

        static {
            gdpr_alert_content_agree = 2131755096;
            gdpr_alert_content_continue = 2131755097;
            gdpr_alert_title = 2131755098;
        }
    }

    /**
     * Both fields are set in the static block, so neither is a compile-time constant.
     */
    public static final class GdprConsentIds {
        public static final int gdpr_consent_alert;
        public static final int gdpr_consent_read_activity;

        static {
            gdpr_consent_alert = 2131558510;
            gdpr_consent_read_activity = 2131558511;
        }
    }

    /**
     * Fields initialised at their declaration are compile-time constants; button_continue,
     * button_no, tv_message and webView are assigned in the static block and are not.
     */
    public static final class ViewIds {
        public static final int all = 2131361848;
        public static final int button_continue;
        public static final int button_no;
        public static final int chains = 2131361954;
        public static final int circle = 2131361959;
        public static final int none = 2131362264;
        public static final int packed = 2131362281;
        public static final int parent = 2131362288;
        public static final int round_rect = 2131362398;
        public static final int spread = 2131362446;
        public static final int spread_inside = 2131362447;
        public static final int tv_message;
        public static final int webView;
        public static final int wrap = 2131362715;

        static {
            button_continue = 2131361915;
            button_no = 2131361922;
            tv_message = 2131362674;
            webView = 2131362712;
        }
    }
}
