/*
 * Limits how many groups of DispatchTasks run at once. A task that isBlockedBy a group's first
 * task joins that group and its queue; any other task forms a new waiting group. dispatch promotes
 * waiting groups in order into the working list, up to maxConcurrent, and starts every task in
 * each. When a task ends, it leaves its group and dispatch is posted again through a HandlerTimer.
 */
package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.common.util.Logger;

public class TaskDispatcher {
    /**
     * Each inner list is a group sharing its first task's queue; a whole group takes one working
     * slot.
     */
    public List<List<DispatchTask>> waitingGroups;
    public List<List<DispatchTask>> workingGroups;
    private int maxConcurrent;
    private HandlerTimer timer;
    /**
     * When false, adding tasks starts nothing; only resume or a finished task's posted callback
     * calls dispatch.
     */
    private boolean autoDispatch;
    private boolean paused;

    public TaskDispatcher() {
        this(10);
    }

    public TaskDispatcher(int maxConcurrent) {
        this(maxConcurrent, true);
    }

    public TaskDispatcher(int maxConcurrent, boolean autoDispatch) {
        this.maxConcurrent = maxConcurrent;
        this.workingGroups = new ArrayList(maxConcurrent);
        this.waitingGroups = new ArrayList();
        this.autoDispatch = autoDispatch;
    }

    private void dispatchIfAutoEnabled() {
        if (this.autoDispatch) {
            dispatch();
        }
    }

    /**
     * Returns true if some group held the task; only the first such group is changed.
     */
    private static boolean removeFromGroups(DispatchTask dispatchTask, List<List<DispatchTask>> list) {
        boolean removed = false;
        List owningGroup = null;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            List<DispatchTask> group = (List) iterator.next();
            removed = group.remove(dispatchTask);
            if (removed) {
                owningGroup = group;
                break;
            }
        }
        // Drop the group once its last task is gone.
        if (removed && owningGroup.isEmpty()) {
            list.remove(owningGroup);
        }
        return removed;
    }

    /**
     * Only each group's first task is compared; on a match the new task moves into that task's
     * queue, e.g. a task blocked by group 2's head lands in group 2 and 2 is returned. Returns -1
     * when none match.
     */
    private static int addToMatchingGroup(DispatchTask dispatchTask, List<List<DispatchTask>> list) {
        for (int i = 0; i < list.size(); i++) {
            List group = (List) list.get(i);
            if (!group.isEmpty()) {
                DispatchTask firstTask = (DispatchTask) group.get(0);
                if (dispatchTask.isBlockedBy(firstTask)) {
                    TaskQueue queue = firstTask.getQueue();
                    dispatchTask.moveToQueue(queue);
                    group.add(dispatchTask);
                    return i;
                }
            }
        }
        return -1;
    }

    public final void addTask(DispatchTask dispatchTask) {
        addTaskWithPriority(dispatchTask, false);
    }

    public final void addTaskWithPriority(DispatchTask dispatchTask, boolean toFront) {
        if (dispatchTask != null) {
            dispatchTask.dispatcher = this;
            // A task joining a working group takes the running queue's state through moveToQueue
            // and triggers no dispatch.
            if (addToMatchingGroup(dispatchTask, this.workingGroups) < 0) {
                int index = addToMatchingGroup(dispatchTask, this.waitingGroups);
                if (index < 0) {
                    index = this.waitingGroups.size();
                    List group = new ArrayList();
                    group.add(dispatchTask);
                    this.waitingGroups.add(group);
                }
                // toFront moves the task's group, new or joined, to the head of the waiting list
                // so it is promoted next.
                if (toFront && index != 0) {
                    this.waitingGroups.add(0, this.waitingGroups.remove(index));
                }
                Logger.debug("Wait List:" + this.waitingGroups.size() + "  Work List:" + this.workingGroups.size());
                dispatchIfAutoEnabled();
            }
        }
    }

    public final void resume() {
        this.paused = false;
        dispatch();
    }

    public void onTaskFinished(DispatchTask dispatchTask) {
        if (!removeFromGroups(dispatchTask, this.workingGroups)) {
            removeFromGroups(dispatchTask, this.waitingGroups);
        }
        if (this.workingGroups.isEmpty() && this.waitingGroups.isEmpty()) {
            Logger.debug("Task dispatcher becomes empty.");
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Dispatch is posted so it runs after the finishing task's release returns; a
        // still-pending post is cancelled first, so a burst of finishes leads to one dispatch.
        this.timer = new HandlerTimer();
        this.timer.post(new Runnable() {
            public final void run() {
                TaskDispatcher.this.dispatch();
            }
        });
    }

    protected final void dispatch() {
        if (!this.paused) {
            // With maxConcurrent 10 and 12 waiting groups, 10 groups start and 2 keep waiting.
            while (this.workingGroups.size() < this.maxConcurrent && this.waitingGroups.size() > 0) {
                List<DispatchTask> list = (List) this.waitingGroups.get(0);
                this.waitingGroups.remove(0);
                this.workingGroups.add(list);
                // Iterates a copy because starting a task may end it at once and remove it from
                // this group.
                for (DispatchTask dispatchTask : new ArrayList<>(list)) {
                    dispatchTask.start();
                    Logger.debug("Start task:" + dispatchTask);
                }
            }
            Logger.debug("Wait List:" + this.waitingGroups.size() + "  Work List:" + this.workingGroups.size());
        }
    }

    public final void cancelAll() {
        while (!this.waitingGroups.isEmpty()) {
            List list = (List) this.waitingGroups.get(0);
            while (!list.isEmpty()) {
                ((DispatchTask) list.get(0)).cancel();
            }
        }
    }

    public final int getTaskCount() {
        int i = 0;
        for (List<DispatchTask> group : this.workingGroups) {
            i += group.size();
        }
        return i + this.waitingGroups.size();
    }

    /**
     * Flattens the waiting groups, in dispatch order, into a new list.
     */
    public final List<DispatchTask> getWaitingTasks() {
        List<DispatchTask> tasks = new ArrayList();
        for (List<DispatchTask> group : this.waitingGroups) {
            tasks.addAll(group);
        }
        return tasks;
    }
}
