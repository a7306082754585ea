/*
 * Holds AutopilotConfig topic identifiers and the key names read under them, as mutable static
 * strings. A key only means something together with its topic. The key "combination" appears under
 * three different topics, and loginTopic holds the login, experience, level-file and alert keys
 * that RemoteConfig reads.
 */
package com.norsalix.game.colorfy.config;

public final class RemoteConfigKeys {
    public static String baseTopic = "topic-1539929451819-781";
    public static String homepageUiTopic = "topic-6z9esplez";
    public static String homepageUiKey = "homepage ui";
    public static String homepageEnterTopic = "topic-710az4fzt";
    public static String homepageEnterPictureKey = "homepage_enter_picture";
    public static String enterHomepageKey = "enter_homepage";
    /**
     * Topic whose file_name key sets the recommendation test group in
     * RemoteConfig.isRecommendTestGroup.
     */
    public static String recommendTopic = "topic-741v14uzn";
    public static String fileNameKey = "file_name";
    public static String firstCombinationTopic = "topic-75ngluma3";
    public static String firstCombinationKey = "combination";
    public static String secondCombinationTopic = "topic-75ngmteo4";
    public static String secondCombinationKey = "combination";
    public static String thirdCombinationTopic = "topic-75ngjipe2";
    public static String thirdCombinationKey = "combination";
    /**
     * RemoteConfig looks up the login count, time and maximum, the first experience, the level
     * file and the alert strategy under this one topic.
     */
    public static String loginTopic = "topic-74nv0vppe";
    public static String loginTimeKey = "login_time";
    public static String loginNumKey = "login_num";
    public static String loginMaxKey = "login_max";
    public static String firstExpKey = "first_exp";
    public static String levelUpCaseKey = "levelup_case";
    public static String alertStrategyKey = "alert_strategy";
    public static String dailyTopic = "topic-74nv350pg";
    public static String dailySwitchKey = "daily_switch";
    /**
     * Both progress bar keys share this topic; RemoteConfig reads only the pen key.
     */
    public static String progressBarTopic = "topic-74avot6zn";
    public static String paintingProgressBarKey = "painting_progress_bar";
    public static String penProgressBarKey = "pen_progress_bar";
    public static String extraTopic = "topic-791z282hb";
    /**
     * Topic for the Fb switch and text keys that RemoteConfig reads; the show and click names
     * below follow the same naming pattern.
     */
    public static String fbTopic = "topic-78o6rdz68";
    public static String bonusFbSwitchKey = "bonus_fb_switch";
    public static String carouselFbSwitchKey = "carousel_fb_switch";
    public static String carouselFbGroupSwitchKey = "carousel_fb_group_switch";
    public static String carouselFbTextKey = "carousel_fb_text";
    public static String carouselFbGroupTextKey = "carousel_fb_group_text";
    public static String bonusFbTextKey = "bonus_fb_text";
    public static String carouselFbShowKey = "carousel_fb_show";
    public static String carouselFbClickKey = "carousel_fb_click";
    public static String carouselFbGroupShowKey = "carousel_fb_group_show";
    public static String carouselFbGroupClickKey = "carousel_fb_group_click";
    public static String bonusFbShowKey = "bonus_fb_show";
    public static String bonusFbClickKey = "bonus_fb_click";
    // Event topics the stats report to.
    public static String levelUpTopic = "topic-level-up";
    public static String completeTopic = "topic-complete";
    public static String homeTopic = "topic-home";
    public static String homePictureEnterEvent = "home_picture_enter";
    public static String levelUpContinueTopic = "topic-level-up-continue";
    public static String loginContinueTopic = "topic-login-continue";
    public static String recommendContinueTopic = "topic-recommend-continue";
    public static String eventTopic = "topic-event";
}
