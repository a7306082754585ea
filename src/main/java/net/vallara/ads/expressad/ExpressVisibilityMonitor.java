/*
 * Tracks whether an express ad view is actually on screen, and tells a listener each time that
 * answer changes. Checks come from system broadcasts, pre-draw passes and the host activity's
 * pause and resume, and all of them end in checkVisibility. Each check restarts a 500 ms timer. A
 * pre-draw trigger that arrives while the timer runs only sets pendingRecheck, so a burst of draws
 * collapses into one later check. visibleState holds the last answer; dispose resets it and
 * detaches the broadcast, pre-draw and lifecycle hooks.
 */
package net.vallara.ads.expressad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.core.CrashlyticsCore;

import java.lang.reflect.Field;

import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.BroadcastListener;
import net.vallara.ads.common.util.BroadcastRegistrar;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public final class ExpressVisibilityMonitor implements BroadcastListener
{
    /**
     * The value -1 makes the next enabled check call the listener whatever it finds. For example,
     * a first check that finds the view hidden still fires onVisibilityChanged; after that, 0
     * means hidden and 1 means visible.
     */
    int visibleState = -1;
    /**
     * Checks return at once while this is false. dispose clears it, so any check still queued
     * after dispose does nothing.
     */
    volatile boolean enabled = false;
    /**
     * Non-null while a 500 ms recheck window is open; DelayedRecheckTask sets it back to null when
     * the window ends.
     */
    HandlerTimer delayTimer;
    /**
     * Set by PreDrawCheckTask when a draw happens during the window, and consumed by
     * DelayedRecheckTask.
     */
    boolean pendingRecheck;
    ExpressAdView owner;
    /**
     * Found once, from the view, at construction. If it is null, every check reports hidden; the
     * lifecycle callbacks compare against it by identity.
     */
    public Activity activity;
    VisibilityListener listener;

    ExpressVisibilityMonitor(ExpressAdView adView, VisibilityListener visibilityListener)
    {
        owner = adView;
        activity = findActivity(owner);
        listener = visibilityListener;
    }

    /**
     * Unwraps each ContextWrapper layer of the view's context looking for an Activity, and if none
     * is found retries with the parent view.
     */
    static Activity findActivity(View view)
    {
        while (true)
        {
            Context context = view.getContext();
            while (context instanceof ContextWrapper)
            {
                if (context instanceof Activity)
                {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A parent that is not a View, or no parent at all, ends the climb with null. An
            // example is a detached view whose context is not an activity.
            if (view.getParent() == null || !(view.getParent() instanceof View))
                return null;
            view = (View) view.getParent();
        }
    }

    /**
     * Computes the current visibility and calls the listener only when it differs from
     * visibleState. Whether or not anything changed, it then cancels any running timer and opens a
     * fresh 500 ms window.
     */
    void checkVisibility()
    {
        if (!enabled)
            return;
        boolean visibleCurrent = isViewVisible(owner, activity);
        // Compares the result with the stored state as a boolean. Stored 1 with current false is a
        // change; stored 0 with current false is not.
        if (visibleState == -1 || visibleCurrent != (visibleState == 1))
        {
            Logger.debug("ExpressVisibleChange", "Visible Change! Visible = " + visibleCurrent);
            visibleState = visibleCurrent ? 1 : 0;
            listener.onVisibilityChanged();
        }
        if (delayTimer != null)
        {
            delayTimer.cancel();
        }
        delayTimer = new HandlerTimer();
        delayTimer.postDelayed(new DelayedRecheckTask(this), 500);
    }

    // Entry point used by the recheck tasks in other files
    static void recheck(ExpressVisibilityMonitor monitor)
    {
        monitor.checkVisibility();
    }

    /**
     * Returns false at the first check that fails, in this order: activity, root view, own
     * visibility, screen on, attached to a window, every ancestor visible, a non-empty on-screen
     * rectangle, and last the activity's resumed flag. Each log line names the deciding check and
     * the milliseconds spent.
     */
    static boolean isViewVisible(View view, Activity activity)
    {
        long timeNow = System.currentTimeMillis();
        if (activity == null)
        {
            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + "mActivity" + ", time = " + (System.currentTimeMillis() - timeNow));
            return false;
        }
        else
        {
            if (view.getRootView() == null)
            {
                Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + "getRootView" + ", time = " + (System.currentTimeMillis() - timeNow));
                return false;
            }
            else
            {
                if (view.getVisibility() != View.VISIBLE)
                {
                    Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + "getVisibility" + ", time = " + (System.currentTimeMillis() - timeNow));
                    return false;
                }
                else
                {
                    // If getting the power service or its state throws, screenOn stays false and
                    // the view counts as hidden.
                    boolean screenOn = false;
                    try
                    {
                        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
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
                    if (!screenOn)
                    {
                        Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + "isScreenOn" + ", time = " + (System.currentTimeMillis() - timeNow));
                        return false;
                    }
                    else
                    {
                        // Reads View's mAttachInfo field by reflection; a non-null value means the
                        // view is attached to a window. Names are matched with endsWith, so any
                        // such field counts. If no field matches, or reading it fails, the view is
                        // treated as detached.
                        boolean attachedToWindow = false;
                        Field[] declaredFields = View.class.getDeclaredFields();
                        for (int i = 0; i < declaredFields.length; i++)
                        {
                            if (declaredFields[i].getName().endsWith("mAttachInfo"))
                            {
                                declaredFields[i].setAccessible(true);
                                try
                                {
                                    Object object = declaredFields[i].get(view);
                                    if (object != null)
                                    {
                                        attachedToWindow = true;
                                    }
                                }
                                catch (IllegalAccessException e)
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
                            }
                        }
                        if (!attachedToWindow)
                        {
                            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + "isAttachedToWindow" + ", time = " + (System.currentTimeMillis() - timeNow));
                            return false;
                        }
                        else
                        {
                            // Walks up the View parents. Any ancestor that is not VISIBLE hides
                            // the ad, and the log names that ancestor.
                            View valid = view;
                            while (valid.getParent() != null && valid.getParent() instanceof View)
                            {
                                valid = (View) valid.getParent();
                                if (valid.getVisibility() != View.VISIBLE)
                                {
                                    Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + valid + "not visible" + ", time = " + (System.currentTimeMillis() - timeNow));
                                    return false;
                                }
                            }
                            // False when no part of the view lies inside the visible screen area,
                            // for example when it is scrolled fully off or clipped away by a
                            // parent.
                            if (!view.getGlobalVisibleRect(new Rect()))
                            {
                                Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + ", reason = " + "getGlobalVisibleRect" + ", time = " + (System.currentTimeMillis() - timeNow));
                                return false;
                            }
                            else
                            {
                                // The final word is the activity's mResumed flag, read by
                                // reflection. A paused activity therefore hides the ad even when
                                // every check above passed.
                                Field[] resumedFields = Activity.class.getDeclaredFields();
                                for (int i = 0; i < resumedFields.length; i++)
                                {
                                    if (resumedFields[i].getName().endsWith("mResumed"))
                                    {
                                        resumedFields[i].setAccessible(true);
                                        try
                                        {
                                            boolean result = (Boolean) resumedFields[i].get(activity);
                                            Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + result + ", reason = " + "mResumed" + ", time = " + (System.currentTimeMillis() - timeNow));
                                            return result;
                                        }
                                        catch (IllegalAccessException e)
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
                                    }
                                }
                                // Reached when no field ends with mResumed, or when every read of
                                // one failed. The state is then treated as hidden.
                                Logger.debug("ExpressVisibleCheck", "checkVisible() Visible = " + false + " time = " + (System.currentTimeMillis() - timeNow));
                                return false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The check is posted rather than run inline, so it runs on the shared handler's thread after
     * this callback returns.
     */
    @Override
    public final void onBroadcast(Intent intent)
    {
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                checkVisibility();
            }
        });
    }

    /**
     * Reports the last computed state; the unknown state -1 counts as not visible.
     */
    final boolean isVisible()
    {
        return visibleState == 1;
    }

    /**
     * Clears enabled first, so any check already posted returns at once. It then resets to unknown
     * and detaches the timer and all three triggers. The cast requires the application context to
     * be an Application.
     */
    public final void dispose()
    {
        enabled = false;
        visibleState = -1;
        if (delayTimer != null)
        {
            delayTimer.cancel();
            delayTimer = null;
        }
        BroadcastRegistrar.unregister(this);
        owner.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        ((Application) owner.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Posts the check instead of running it inside the draw pass. Returning true lets the pending
     * draw go ahead.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener()
    {
        @Override
        public final boolean onPreDraw()
        {
            new Handler().post(new PreDrawCheckTask(ExpressVisibilityMonitor.this));
            return true;
        }
    };

    /**
     * Only pause and resume of the monitored activity trigger a check; other activities and the
     * other lifecycle events are ignored.
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public final void onActivityCreated(Activity current, Bundle state)
        {
        }

        @Override
        public final void onActivityDestroyed(Activity current)
        {
        }

        @Override
        public final void onActivityPaused(Activity current)
        {
            if (current == activity)
            {
                checkVisibility();
            }
        }

        @Override
        public final void onActivityResumed(Activity current)
        {
            if (current == activity)
            {
                checkVisibility();
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity current, Bundle state)
        {
        }

        @Override
        public final void onActivityStarted(Activity current)
        {
        }

        @Override
        public final void onActivityStopped(Activity current)
        {
        }
    };

    /**
     * Takes no argument, so the new state has to be read through isVisible.
     */
    interface VisibilityListener
    {
        void onVisibilityChanged();
    }
}
