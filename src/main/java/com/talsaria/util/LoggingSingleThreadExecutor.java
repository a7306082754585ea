/*
 * A ThreadPoolExecutor with one thread, so submitted tasks run one at a time in the order the
 * given queue releases them. Before each task is queued, execute uses ReflectionUtils to inspect
 * it. If it finds a captured "val$mcr" field, it reads the enclosing instance's "mFile" and the
 * commit's "mapToWriteToDisk"; otherwise it uses the task's class name.
 */
package com.talsaria.util;

import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LoggingSingleThreadExecutor extends ThreadPoolExecutor {
    public LoggingSingleThreadExecutor(final TimeUnit unit, final BlockingQueue blockingQueue) {
        // Core and maximum size are both 1, and the keep-alive is 0, so the single worker is never
        // retired. The unit only scales that zero.
        super(1, 1, 0, unit, blockingQueue);
    }

    @Override
    public final void execute(final Runnable r) {
        // The task description and timing are computed but not reported anywhere.
        final Object mcr = ReflectionUtils.getPrivateField(r, "val$mcr");
        if (null != mcr) {
            final Object context = ReflectionUtils.getPrivateField(r, "this$0");
            final Object file = ReflectionUtils.getPrivateField(context, "mFile");
            final Object whatToWrite = ReflectionUtils.getPrivateField(mcr, "mapToWriteToDisk");
            if (null != file && null != whatToWrite) {
                new StringBuilder("type = SharedPreferences, mFile = ").append(((File) file).getName())
                        .append(", mapToWriteToDisk.toString().length = ").append(whatToWrite.toString().length());
            }
        } else {
            new StringBuilder("type = ").append(r.getClass().getSimpleName());
        }
        SystemClock.uptimeMillis();
        super.execute(r);
        SystemClock.uptimeMillis();
    }
}
