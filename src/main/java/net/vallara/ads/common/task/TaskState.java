/*
 * Plain int constants rather than an enum; IDLE is 0, so an int field left at its default reads as
 * IDLE.
 */
package net.vallara.ads.common.task;

/**
 * Run states shared by DispatchTask and TaskQueue.
 */
public final class TaskState {
    public static final int IDLE = 0;
    public static final int RUNNING = 1;
    public static final int FINISHED = 2;
    public static final int FAILED = 3;
    public static final int TIMED_OUT = 4;
    public static final int STOPPED = 5;
}
