/*
 * Static helpers used across the app: display size and the tablet flag from the application
 * context, dp and sp conversion, calendar-day counting from install, range labels for analytics,
 * system-bar and window flags, intents, network state and the click sound, plus debug log markers.
 * The size is read lazily. Every getter calls prepare, which reads the metrics only while a cached
 * dimension is zero, and clearCache zeroes both so the next getter reads the size and the tablet
 * flag again.
 */
package com.norsalix.game.colorfy.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.utils.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen metrics, day counting and the app's version, read from the application context.
 */
public final class ScreenUtils {
    /** Keys of the map buildLinkParams makes: the link to open, and what the jump is logged with. */
    public static final String LINK_KEY = "link";
    public static final String TRACK_KEY = "track";

    private static final String TAG = "ScreenUtils";
    /** The screen width, in dp, that sizes given to scale were designed for. */
    private static final float DESIGN_WIDTH = 360f;
    /**
     * A stable layout drawn under hidden status and navigation bars; with sticky immersive mode, a
     * swipe shows the bars only briefly before they hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Zero means not read yet; isScreenReady and prepare rely on this.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Written only together with the size, in refreshScreenMetrics.
     */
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
        // Smallest width does not change with rotation, so a device is either always a tablet or
        // never one; 600 dp is the threshold of Android's sw600dp qualifier.
        tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isScreenReady() {
        return screenWidth > 0 && screenHeight > 0;
    }

    /**
     * Reads the metrics only while either dimension is zero, so after a rotation the old size
     * stays until clearCache is called.
     */
    public static void prepare() {
        if (!isScreenReady()) {
            refreshScreenMetrics();
        }
    }

    public static boolean isTablet() {
        // prepare runs first, so the flag is set even when no size has been read before.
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
        // Scans from the highest edge down and returns at the first edge that value reaches, so
        // edges must ascend. With {0, 5, 10, 15}, 15.0 hits the last edge and gives "15~", and 9.9
        // gives "5~10".
        for (int i = edges.length - 1; i >= 0; i--) {
            if (value >= edges[i]) {
                return i == edges.length - 1 ? edges[i] + separator : edges[i] + separator + edges[i + 1];
            }
        }
        // Reached only when value is below every edge; edges must hold at least one value, because
        // this reads edges[0].
        return separator + edges[0];
    }

    public static String formatBuckets(float value, int[] edges) {
        // The same ranges with "-": 12 with {0, 5, 10, 15} gives "10-15", and -1 gives "-0".
        return formatRange(value, edges, "-");
    }

    /**
     * Calendar days from the day of from to the day of to, in local time: 0 on the same day,
     * negative when to is earlier.
     */
    public static int daysBetween(long from, long to) {
        // Both times are moved to local midnight first, and rounding absorbs days of 23 or 25
        // hours around a daylight-saving change. From 23:30 to 00:10 the next day gives 1.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (24 * 3600 * 1000.0));
    }

    /**
     * Day of time counted from the install day, which is day 0.
     */
    public static int getDayIndex(Context context, long time) {
        long installed;
        try {
            // firstInstallTime is in epoch milliseconds like time, so both go through the same day
            // arithmetic.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, time itself counts as the install time, so
            // the result is 0.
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
        // density is 1.0 at 160 dpi, so 10 dp is 30 px at density 3.0.
        return dp * AppContext.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * A text size given in sp, in pixels of the context's screen.
     */
    public static float scaleValue(Context context, float sp) {
        // Unlike dpToPx, this also applies the user's font scale: 16 sp at density 2 with font
        // scale 1.15 gives 36.8 px.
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

    /**
     * Uses the default time zone, so day boundaries follow local time.
     */
    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // HOUR_OF_DAY rather than HOUR, so an afternoon time goes to midnight and not to noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A size designed for a 360 dp wide screen, in pixels of this screen's width.
     */
    public static float scale(float designSize) {
        // On a 1080 px wide screen, a design size of 36 becomes 36 * 1080 / 360 = 108 px. The
        // width is in pixels, so density plays no part.
        return designSize * getScreenWidth() / DESIGN_WIDTH;
    }

    /**
     * The screen height below the status bar.
     */
    public static int getContentHeight() {
        Context context = AppContext.getContext();
        // Looks up the framework's status bar height by resource name at run time. When it is not
        // found, id is 0 and nothing is subtracted; a 2340 px height with a 66 px bar gives 2274.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getScreenHeight() - (id > 0 ? context.getResources().getDimensionPixelSize(id) : 0);
    }

    public static void showToast(String text, int duration) {
        Toast.makeText(AppContext.getContext(), text, duration).show();
    }

    /**
     * Opens the url in the browser.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Nothing is caught here, so a url that no app can open makes startActivity throw to the
        // caller.
        context.startActivity(intent);
    }

    /**
     * The link a banner opens (LINK_KEY) and the extra its jump is logged with (TRACK_KEY).
     */
    public static Map<String, String> buildLinkParams(Context context, String url, String extra) {
        // A null url or extra is stored as a null value, which HashMap allows.
        Map<String, String> params = new HashMap<>();
        params.put(LINK_KEY, url);
        params.put(TRACK_KEY, extra);
        return params;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The first session since the app was installed.
     */
    public static boolean isFirstLaunch() {
        return AppVersion.isFirstSessionSinceInstallation();
    }

    public static void playClickSound() {
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    /**
     * Hides the status and navigation bars of the activity's window until the user swipes them in.
     */
    public static void applyFullscreen(Activity activity) {
        // Acts on this activity's window only; dialogs have their own windows and need
        // adjustDialog.
        activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A full-screen dialog hides the system bars as its activity does.
     */
    public static void adjustDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        // A dialog without a window is left unchanged.
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Debug trace of the step the caller has reached.
     */
    public static void trace() {
        if (Logger.isDebugging()) {
            // Frame 1 of a stack captured here is the caller of trace, so the log names the
            // caller's class, method and line; the Throwable is only created while debugging.
            Logger.debug(TAG, "trace " + new Throwable().getStackTrace()[1]);
        }
    }

    /**
     * This marker and the ones below only write a debug line under TAG.
     */
    public static void trackBadgeShown() {
        Logger.debug(TAG, "badge shown");
    }

    public static void trackItemShown() {
        Logger.debug(TAG, "item shown");
    }

    public static void markScreenShown() {
        Logger.debug(TAG, "screen shown");
    }

    public static void checkFeedbackState() {
        Logger.debug(TAG, "feedback state checked");
    }

    public static void preparePermissions() {
        Logger.debug(TAG, "permissions prepared");
    }

    public static void prepareStorage() {
        Logger.debug(TAG, "storage prepared");
    }
}
