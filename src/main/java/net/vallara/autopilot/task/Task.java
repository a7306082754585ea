/*
 * Base for a unit of work that joins a TaskGroup on construction and may be queued on a
 * TaskDispatcher. complete, cancel and fail each set a final state and then call release. release
 * removes the task from its group and from the dispatcher's lists, then posts a timer that
 * promotes waiting groups into the freed slots. Only cancel and fail notify the listener.
 */
package net.vallara.autopilot.task;

import net.vallara.autopilot.utils.ErrorInfo;
import net.vallara.autopilot.utils.DebugLog;

public abstract class Task
{
    public Object tag;
    TaskDispatcher dispatcher;
    public TaskCallback listener;
    protected int state;
    protected TaskGroup group;
    private HandlerTimer timer;

    protected Task(TaskGroup taskGroup) {
        state = TaskState.CREATED;
        this.group = taskGroup;
        this.group.addTask(this);
    }

    private void release() {
        listener = null;
        group.failAll(this);
        if (dispatcher != null) {
            TaskDispatcher dispatcher1 = dispatcher;
            // A task sits in either the running or the waiting lists, so waiting is searched only
            // when running has no match.
            if (!TaskDispatcher.removeTask(this, dispatcher1.running)) {
                TaskDispatcher.removeTask(this, dispatcher1.waiting);
            }
            if (dispatcher1.running.isEmpty() && dispatcher1.waiting.isEmpty()) {
                DebugLog.logMarker("Task dispatcher becomes empty.");
            }
            if (dispatcher1.timer != null) {
                dispatcher1.timer.stop();
            }
            dispatcher1.timer = new HandlerTimer();
            dispatcher1.timer.start(new Runnable() {
                public final void run() {
                    dispatcher1.promoteWaiting();
                }
            });
        }
        if (timer != null) {
            timer.stop();
        }
    }

    public void complete() {
        state = TaskState.COMPLETED;
        release();
    }

    public boolean canRunWith(Task task) {
        // Returning false means the dispatcher merges this task into no other task's group unless
        // a subclass overrides this.
        return false;
    }

    protected void cancel() {
        state = TaskState.CANCELLED;
        if (listener != null) {
            listener.onCancel();
        }
        release();
    }

    protected final TaskGroup getGroup() {
        return group;
    }

    public final void start() {
        if (state == TaskState.CREATED) {
            state = TaskState.STARTED;
            group.start();
        }
    }

    final void setGroup(TaskGroup newGroup) {
        // Leaving the old group may finish it if this was its last task. The task then takes on
        // the new group's state, e.g. STARTED when it joins a running group, so start() no longer
        // acts.
        group.failAll(this);
        group = newGroup;
        state = newGroup.getState();
        newGroup.addTask(this);
    }

    protected void fail(ErrorInfo errorInfo) {
        state = TaskState.FAILED;
        if (listener != null) {
            listener.onFail(errorInfo);
        }
        release();
    }
}
