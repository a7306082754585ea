/*
 * Wraps ad content in a RelativeLayout that records why its window went away, so that a
 * disappearance without user input can be logged as an automatic click. touchKey holds the last
 * cause seen: a touch-down on the layout, a Home or Recents press relayed by a static receiver
 * through a shared EventDispatcher, or a leave-by-app event. While the window is visible the
 * layout listens to that dispatcher. When the window goes GONE, it classifies the cause, logs it
 * with vendor and placement, resets touchKey and stops listening.
 */
package net.vallara.ads.expressad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.event.EventDispatcher;
import net.vallara.ads.common.event.EventListener;
import net.vallara.ads.common.util.AppContext;

class TouchKeyLayout extends RelativeLayout
{
    private static final String TAG = "d";
    /**
     * Shared by every instance, so one Home or Recents event reaches every layout whose listener
     * is registered at that moment.
     */
    private static EventDispatcher notifier = new EventDispatcher();
    private static SystemDialogReceiver closeDialogReceiver;
    /**
     * True while touchListener is on notifier; it keeps add and remove paired across repeated
     * visibility changes.
     */
    private boolean registered;
    private String placementId;
    private String vendorName;
    /**
     * Empty means no cause has been recorded since the last reset; the GONE branch then takes the
     * auto-click path.
     */
    private String touchKey = "";

    private EventListener touchListener = new EventListener()
    {
        @Override
        public final void onEvent(String event)
        {
            // Empty event names are ignored, so a blank dispatch cannot erase a recorded cause.
            if (!TextUtils.isEmpty(event))
            {
                touchKey = event;
                net.vallara.ads.common.util.Logger.debug(TAG, "Touch Key: " + touchKey);
            }
        }
    };

    private void removeTouchListener()
    {
        if (registered)
        {
            notifier.removeListener(touchListener);
            registered = false;
        }
    }

    public TouchKeyLayout(Context context, AdItem adItem)
    {
        super(context, null, 0);
        // A null adItem leaves placementId and vendorName null; they are used only in log text.
        if (adItem != null)
        {
            placementId = adItem.placementName;
            vendorName = adItem.vendor.name;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Action 0 is MotionEvent.ACTION_DOWN, so each gesture marks the layout once. The event is
        // still passed to super, so children receive it.
        if (event.getAction() == 0)
        {
            touchKey = "NOTIFICATION_TOUCH_KEY_VIEW";
            net.vallara.ads.common.util.Logger.debug(TAG, "Touch Key: " + touchKey);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == GONE)
        {
            // Classifies only when the window also lost focus, or the leave-by-app key is set.
            // Otherwise touchKey survives until the next GONE, though the listener is still
            // removed below.
            if (!this.hasWindowFocus() || "NOTIFICATION_ACTIVITY_LEAVE_BY_APP".equals(touchKey))
            {
                net.vallara.ads.common.util.Logger.debug(TAG, "onWindowVisibilityGoneAndNoFocus");
                PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                boolean screenOn = false;
                try
                {
                    screenOn = power.isScreenOn();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        CrashlyticsCore.getInstance().logException(e);
                    }
                    catch (Throwable e1)
                    {
                        // intentionally left empty
                    }
                }

                // A screen that is off overrides any recorded cause, and a failed screen query
                // counts as off.
                if (!screenOn)
                    touchKey = "NOTIFICATION_TOUCH_KEY_SCREEN_OFF";

                // The five known keys are logged as user-caused exits; anything else goes to
                // default as an auto-click. For example, a window going GONE with no touch, no
                // Home press and the screen on reaches default with the empty key.
                switch (touchKey)
                {
                    case "NOTIFICATION_TOUCH_KEY_VIEW":
                    case "NOTIFICATION_TOUCH_KEY_HOME":
                    case "NOTIFICATION_TOUCH_KEY_RECENT":
                    case "NOTIFICATION_ACTIVITY_LEAVE_BY_APP":
                    case "NOTIFICATION_TOUCH_KEY_SCREEN_OFF":
                        net.vallara.ads.common.util.Logger.debug(TAG, "Touch Key: " + touchKey + " _ " + vendorName + " _ " + placementId);
                        break;
                    default:
                        net.vallara.ads.common.util.Logger.debug(TAG, "AcbExpressAd_AutoClick: " + vendorName + "_" + placementId);
                        break;
                }
                touchKey = "";
            }
            // Runs on every GONE, whether or not a cause was classified.
            removeTouchListener();
        }
        else if (visibility == VISIBLE)
        {
            // A change to INVISIBLE reaches neither branch, so registration stays as it was.
            if (!registered)
            {
                notifier.addListener("NOTIFICATION_TOUCH_KEY_HOME", touchListener);
                notifier.addListener("NOTIFICATION_TOUCH_KEY_RECENT", touchListener);
                notifier.addListener("NOTIFICATION_ACTIVITY_LEAVE_BY_APP", touchListener);
                registered = true;
            }
        }
    }

    /**
     * Turns the system's close-dialogs broadcast into dispatcher events: reason homekey becomes
     * the Home key and recentapps the Recents key. Other or missing reasons are dropped.
     */
    public static final class SystemDialogReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(intent.getAction()))
            {
                String reason = intent.getStringExtra("reason");
                if (reason != null)
                {
                    if ("homekey".equals(reason))
                        notifier.dispatch("NOTIFICATION_TOUCH_KEY_HOME");
                    else if ("recentapps".equals(reason))
                        notifier.dispatch("NOTIFICATION_TOUCH_KEY_RECENT");
                }
            }
        }
    }

    /**
     * Registers one receiver for the whole process when the class loads, using the app-wide
     * context. If registration fails, the error is only reported to Crashlytics, and Home and
     * Recents presses then go undetected.
     */
    static
    {
        closeDialogReceiver = new SystemDialogReceiver();
        IntentFilter intent = new IntentFilter();
        intent.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        try
        {
            AppContext.getContext().registerReceiver(closeDialogReceiver, intent);
        }
        catch (Throwable e)
        {
            try
            {
                CrashlyticsCore.getInstance().logException(e);
            }
            catch (Throwable e1)
            {
                // intentionally left empty
            }
        }
    }
}
