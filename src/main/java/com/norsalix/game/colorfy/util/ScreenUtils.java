package com.norsalix.game.colorfy.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.utils.AppVersion;

import java.util.Calendar;

/**
 * Screen metrics, day counting and the app's version, read from the application context.
 */
public final class ScreenUtils {
    private static int screenWidth;
    private static int screenHeight;
    private static boolean tablet;

    private ScreenUtils() {
    }

    /**
     * Reads the display size and whether the smallest width makes this a tablet.
     */
    public static void refreshScreenMetrics() {
        Context context = AppContext.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isScreenReady() {
        return screenWidth > 0 && screenHeight > 0;
    }

    public static void prepare() {
        if (!isScreenReady()) {
            refreshScreenMetrics();
        }
    }

    public static boolean isTablet() {
        prepare();
        return tablet;
    }

    /**
     * A user still on the install day.
     */
    public static boolean isNewUser() {
        return com.talsaria.base.AppContext.getInstallDays() == 0;
    }

    public static String getUserType() {
        return isNewUser() ? "new" : "old";
    }

    /**
     * The range between two of the ascending edges that holds value, so that analytics get few
     * distinct values: 12 with {0, 5, 10, 15} and "~" gives "10~15", 20 gives "15~" and -1 "~0".
     */
    public static String formatRange(float value, int[] edges, String separator) {
        for (int i = edges.length - 1; i >= 0; i--) {
            if (value >= edges[i]) {
                return i == edges.length - 1 ? edges[i] + separator : edges[i] + separator + edges[i + 1];
            }
        }
        return separator + edges[0];
    }

    public static String formatBuckets(float value, int[] edges) {
        return formatRange(value, edges, "-");
    }

    /**
     * Calendar days from the day of from to the day of to, in local time: 0 on the same day,
     * negative when to is earlier.
     */
    public static int daysBetween(long from, long to) {
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (24 * 3600 * 1000.0));
    }

    /**
     * Day of time counted from the install day, which is day 0.
     */
    public static int getDayIndex(Context context, long time) {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            installed = time;
        }
        return daysBetween(installed, time);
    }

    /**
     * On the first session after installation there is no earlier install to upgrade from.
     */
    public static boolean isUpgradeDisabled() {
        return AppVersion.isFirstSessionSinceInstallation();
    }

    public static int getScreenWidth() {
        prepare();
        return screenWidth;
    }

    public static int getScreenHeight() {
        prepare();
        return screenHeight;
    }

    public static float dpToPx(float dp) {
        return dp * AppContext.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * A text size given in sp, in pixels of the context's screen.
     */
    public static float scaleValue(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Forgets the screen size read before, so the next use reads it again.
     */
    public static void clearCache() {
        screenWidth = 0;
        screenHeight = 0;
    }

    /**
     * Phones show a picture across the whole width; tablets at a smaller scale.
     */
    public static boolean isFullScale() {
        return !isTablet();
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
