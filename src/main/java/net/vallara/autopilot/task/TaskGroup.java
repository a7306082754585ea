/*
 * Set of tasks that share one lifecycle state; start runs the subclass's onStart once. cancelAll
 * and fail post a one-shot HandlerTimer that cancels or fails every task, iterating over a copy
 * because each task's release removes it from tasks. When the last task leaves, finish marks the
 * group completed and stops the worker.
 */
package net.vallara.autopilot.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.autopilot.utils.ErrorInfo;

public abstract class TaskGroup
{
    public final List<Task> tasks = new ArrayList<>();

    protected HandlerTimer worker;

    protected int state = TaskState.CREATED;

    public boolean cancelled = false;

    final void addTask(Task task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    protected final int getState() {
        return state;
    }

    protected final void start() {
        if (state == TaskState.CREATED) {
            state = TaskState.STARTED;
            onStart();
        }
    }

    public final void cancelAll() {
        cancelled = true;
        state = TaskState.CANCELLED;
        // Only the first cancelAll or fail schedules the per-task pass; later calls just change
        // state.
        if (worker == null) {
            worker = new HandlerTimer();
            worker.start(new Runnable() {
                public final void run() {
                    Iterator<Task> iterator = new ArrayList<>(tasks).iterator();
                    while (iterator.hasNext()) {
                        Task task = iterator.next();
                        if (task != null) {
                            task.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes the task and finishes the group once no tasks remain; called from each task's
     * release and setGroup.
     */
    final void failAll(Task task) {
        tasks.remove(task);
        if (tasks != null && tasks.isEmpty()) {
            finish();
        }
    }

    public final void fail(ErrorInfo errorInfo) {
        state = TaskState.FAILED;
        if (worker == null) {
            worker = new HandlerTimer();
            worker.start(new Runnable() {
                public final void run() {
                    Iterator<Task> iterator = new ArrayList<>(tasks).iterator();
                    while (iterator.hasNext()) {
                        Task task = iterator.next();
                        if (task != null) {
                            task.fail(errorInfo);
                        }
                    }
                }
            });
        }
    }

    protected abstract void onStart();

    /**
     * Stopping the worker discards a pass that has not run yet, and clearing it lets a later
     * cancelAll or fail schedule again.
     */
    protected void finish() {
        state = TaskState.COMPLETED;
        if (worker != null) {
            worker.stop();
            worker = null;
        }
    }
}
