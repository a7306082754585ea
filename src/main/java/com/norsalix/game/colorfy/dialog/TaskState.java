/*
 * Plain mutable holder for a task's flags, attempt count and handler.
 */
package com.norsalix.game.colorfy.dialog;

import android.os.Handler;

public final class TaskState {
    public boolean pending;
    public boolean running;
    public int attempts;
    public Handler handler;
}
