/*
 * Shared execution context for a set of DispatchTasks. Tasks add themselves on construction and
 * remove themselves on release; the abstract dispatch runs the first time any task starts, and the
 * queue stops when its last task leaves. start and cancelAll fail or time out every current task
 * through a posted HandlerTimer callback.
 */
package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.util.ErrorInfo;

public abstract class TaskQueue {
    public final List<DispatchTask> tasks = new ArrayList();
    protected HandlerTimer timer;
    protected int state = TaskState.IDLE;
    public boolean stopped = false;

    protected abstract void dispatch();

    public final int getState() {
        return this.state;
    }

    /**
     * Emptying the queue stops it, which cancels its timer, so a pending failure or timeout
     * callback is dropped.
     */
    final void removeTask(DispatchTask dispatchTask) {
        this.tasks.remove(dispatchTask);
        if (this.tasks.isEmpty()) {
            stop();
        }
    }

    /**
     * Only the first start or cancelAll call posts a callback, because both check the same timer;
     * each task in the snapshot gets onFailed, whose release removes it from tasks.
     */
    public final void start(final ErrorInfo errorInfo) {
        this.state = TaskState.FAILED;
        if (this.timer == null) {
            this.timer = new HandlerTimer();
            this.timer.post(new Runnable() {
                public final void run() {
                    for (DispatchTask task : new ArrayList<>(TaskQueue.this.tasks)) {
                        task.onFailed(errorInfo);
                    }
                }
            });
        }
    }

    protected final void begin() {
        if (this.state == TaskState.IDLE) {
            this.state = TaskState.RUNNING;
            dispatch();
        }
    }

    final void addTask(DispatchTask dispatchTask) {
        if (!this.tasks.contains(dispatchTask)) {
            this.tasks.add(dispatchTask);
        }
    }

    protected void stop() {
        this.state = TaskState.FINISHED;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final void cancelAll() {
        this.stopped = true;
        this.state = TaskState.TIMED_OUT;
        if (this.timer == null) {
            this.timer = new HandlerTimer();
            this.timer.post(new Runnable() {
                public final void run() {
                    for (DispatchTask task : new ArrayList<>(TaskQueue.this.tasks)) {
                        task.onTimeout();
                    }
                }
            });
        }
    }
}
