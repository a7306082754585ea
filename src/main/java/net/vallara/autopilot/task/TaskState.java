/*
 * Integer codes for a task's lifecycle: created, started, then completed, cancelled or failed.
 */
package net.vallara.autopilot.task;

final class TaskState {
    static final int CREATED = 0;
    static final int STARTED = 1;
    static final int COMPLETED = 2;
    static final int CANCELLED = 3;
    static final int FAILED = 4;
}
