/*
 * Shows toasts through a single reused Toast and wraps its internal handler so that exceptions
 * during message dispatch are logged instead of thrown. The static block looks up the Toast's
 * "mTN" field and that type's "mHandler". The first show creates the toast and installs
 * SafeHandler, and later calls only update text and duration. Reflection failures are sent to
 * EventLogger, and the toast is still shown.
 */
package com.talsaria.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norsalix.game.colorfy.stats.EventLogger;

import java.lang.reflect.Field;

public final class SafeToast {

    private static Field handlerField;
    private static Field toastTnField;
    private static Toast currentToast;

    static {
        try {
            toastTnField = Toast.class.getDeclaredField("mTN");
            toastTnField.setAccessible(true);

            handlerField = toastTnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
        } catch (final Exception e) {
            EventLogger.logException("SafeToast_reflect_" + e.getMessage());
        }
    }

    /**
     * The toast is built from the application context on the first call, and later contexts are
     * ignored because the same instance is reused.
     */
    public static void show(final Context context, final CharSequence text, final int duration) {
        if (currentToast == null) {
            currentToast = Toast.makeText(context.getApplicationContext(), text, duration);

            try {
                final Object tn = toastTnField.get(currentToast);
                final Handler originHandler = (Handler) handlerField.get(tn);
                // This replacement runs only once, since later calls take the else branch.
                handlerField.set(tn, new SafeHandler(originHandler));
            } catch (final Exception e) {
                EventLogger.logException("SafeToast_hook_" + e.getMessage());
            }
        } else {
            currentToast.setDuration(duration);
            currentToast.setText(text);
        }

        currentToast.show();
    }

    /**
     * Handler's normal dispatch ends in handleMessage, which forwards to the original handler, so
     * messages behave as before except that exceptions are caught and logged. The no-argument
     * Handler constructor binds this handler to the looper of the thread that first calls show, so
     * that thread must have a looper.
     */
    static final class SafeHandler extends Handler {
        private Handler target;

        public SafeHandler(final Handler handler) {
            target = handler;
        }

        @Override
        public final void dispatchMessage(final Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (final Exception e) {
                EventLogger.logException("SafeHandler_dispatchMessage_" + e.getMessage());
            }
        }

        @Override
        public final void handleMessage(final Message msg) {
            target.handleMessage(msg);
        }
    }
}
