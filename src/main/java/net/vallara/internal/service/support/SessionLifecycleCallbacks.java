/*
 * Counts started activities to open and close the app session. The first start, when the count is
 * zero, calls startSession. The stop that brings the count back to zero calls endSession, unless
 * the activity is stopping only for a configuration change. The count is kept in SessionManager,
 * and the other lifecycle callbacks do nothing.
 */
package net.vallara.internal.service.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import net.vallara.internal.service.Services;

public final class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final SessionManager sessionManager;

    public SessionLifecycleCallbacks(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        SessionManager sessionManager = this.sessionManager;

        AcbLogger.log(Services.getContext(), Log.DEBUG, "onActivityStart()-start thread id = " + Thread.currentThread().getId());

        // The check comes before the increment, so only a start from zero can open a session. For
        // example, starting A opens the session and the count goes to 1; starting B makes it 2;
        // stopping A makes it 1; stopping B brings it to 0 and ends the session.
        if (sessionManager.activityCount == 0) {
            sessionManager.startSession();
        }

        // A rotation stops the old activity before the new one starts; the session it kept open
        // makes startSession return early.
        sessionManager.activityCount++;
        AcbLogger.log(Services.getContext(), Log.DEBUG, "onActivityStart()-end, activityCounter = " + sessionManager.activityCount + ", thread id = " + Thread.currentThread().getId());
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        SessionManager sessionManager = this.sessionManager;

        // A stop without a matching start would drive the count negative, so it is clamped at zero
        // and logged as an error.
        sessionManager.activityCount--;
        if (sessionManager.activityCount < 0) {
            sessionManager.activityCount = 0;
            AcbLogger.log(Services.getContext(), Log.ERROR, "ERROR: activity count < 0 !!!");
        }

        // During a configuration change the session stays open with a zero count, ready for the
        // new activity's start.
        if (sessionManager.activityCount == 0 && !activity.isChangingConfigurations()) {
            sessionManager.endSession();
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
