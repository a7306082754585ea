/*
 * Base unit of work that lives in one TaskQueue and may be scheduled by a TaskDispatcher. The
 * constructor registers the task with its queue; start moves an IDLE task to RUNNING and begins
 * the queue, and cancel, onFailed and onTimeout each set a state, then release the task from its
 * queue, dispatcher and timer.
 */
package net.vallara.ads.common.task;

import net.vallara.ads.common.util.ErrorInfo;

public abstract class DispatchTask {
    private TaskObserver owner;
    protected int state = TaskState.IDLE;
    private HandlerTimer timer;
    public Object tag;
    TaskDispatcher dispatcher;
    protected TaskQueue queue;

    /**
     * Removing the task can stop an emptied queue, and notifying the dispatcher frees the task's
     * place in its group.
     */
    private void release() {
        this.owner = null;
        this.queue.removeTask(this);
        if (this.dispatcher != null) {
            this.dispatcher.onTaskFinished(this);
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    protected final TaskQueue getQueue() {
        return this.queue;
    }

    final void moveToQueue(TaskQueue taskQueue) {
        this.queue.removeTask(this);
        this.queue = taskQueue;
        this.state = this.queue.getState();
        this.queue.addTask(this);
    }

    protected void onFailed(ErrorInfo errorInfo) {
        this.state = TaskState.FAILED;
        release();
    }

    public boolean isBlockedBy(DispatchTask dispatchTask) {
        return false;
    }

    protected DispatchTask(TaskQueue taskQueue) {
        this.queue = taskQueue;
        this.queue.addTask(this);
    }

    public final void start() {
        if (this.state == TaskState.IDLE) {
            this.state = TaskState.RUNNING;
            this.queue.begin();
        }
    }

    public void cancel() {
        this.state = TaskState.FINISHED;
        release();
    }

    protected void onTimeout() {
        this.state = TaskState.TIMED_OUT;
        release();
    }
}
