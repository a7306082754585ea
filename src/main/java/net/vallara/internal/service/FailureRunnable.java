/*
 * Carries one error to one task so that task's onError runs on whichever handler this is posted
 * to.
 */
package net.vallara.internal.service;

import net.vallara.common.error.AcbError;

final class FailureRunnable implements Runnable {
    final ServerApiTask task;
    final AcbError error;

    FailureRunnable(ServerApiTask task, AcbError error) {
        this.task = task;
        this.error = error;
    }

    public final void run() {
        task.onError(error);
    }
}
