/*
 * Runs tasks in groups. enqueue adds a task to an existing running or waiting group it can run
 * with, or else to a new waiting group. promoteWaiting moves waiting groups into running in FIFO
 * order while fewer than maxConcurrent groups run, starting every task in each moved group. Tasks
 * remove themselves on release, which also reschedules promoteWaiting.
 */
package net.vallara.autopilot.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.autopilot.utils.DebugLog;

public final class TaskDispatcher {
    private int maxConcurrent;
    private boolean autoStart;
    public List<List<Task>> waiting;
    public List<List<Task>> running;

    private boolean paused;
    HandlerTimer timer;

    public TaskDispatcher() {
        // Allows up to 10 groups to run at once.
        this(10);
    }

    public TaskDispatcher(int maxWorks) {
        this.maxConcurrent = maxWorks;
        this.running = new ArrayList<>(maxWorks);
        this.waiting = new ArrayList<>();
        this.autoStart = true;
    }

    /**
     * Removes the task from the first group holding it and drops that group once it is empty;
     * returns whether the task was found.
     */
    static boolean removeTask(Task task, List<List<Task>> listItems) {
        boolean success = false;
        List<Task> group = null;
        Iterator<List<Task>> items = listItems.iterator();
        while (items.hasNext()) {
            List<Task> list = items.next();
            if (list.contains(task)) {
                group = list;
                group.remove(task);
                success = true;
                break;
            }
        }
        if (success && group.isEmpty()) {
            listItems.remove(group);
        }
        return success;
    }

    private static int findCompatibleGroup(Task task, List<List<Task>> groups) {
        for (int i = 0; i < groups.size(); ++i) {
            List<Task> list = groups.get(i);
            if (!list.isEmpty()) {
                Task firstTask = list.get(0);
                // Only the group's first task is asked, and the joining task takes over that
                // task's TaskGroup.
                if (task.canRunWith(firstTask)) {
                    TaskGroup taskGroup = firstTask.getGroup();
                    task.setGroup(taskGroup);
                    list.add(task);
                    return i;
                }
            }
        }
        return -1;
    }


    private void startIfAuto() {
        if (autoStart) {
            promoteWaiting();
        }
    }

    protected final void promoteWaiting() {
        if (paused) {
            return;
        }
        while (running.size() < maxConcurrent &&
                waiting.size() > 0) {
            List<Task> list = waiting.get(0);
            waiting.remove(0);
            running.add(list);
            // Iterates over a copy, since starting a task can release it and remove it from the
            // list during the loop.
            Iterator<Task> iterator = new ArrayList<>(list).iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                task.start();
                DebugLog.logMarker("Start task:" + task);
            }
        }
        DebugLog.logMarker("Wait List:" + waiting.size() + "  Work List:" + running.size());
    }

    public final void enqueue(Task task) {
        task.dispatcher = this;
        // A task merged into a running group is not started here; it already carries the group's
        // state.
        if (findCompatibleGroup(task, running) >= 0) {
            return;
        }
        if (findCompatibleGroup(task, waiting) < 0) {
            waiting.size();
            List<Task> vector = new ArrayList<>();
            vector.add(task);
            waiting.add(vector);
        }
        DebugLog.logMarker("Wait List:" + waiting.size() + "  Work List:" + running.size());
        startIfAuto();
    }
}
