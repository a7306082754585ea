/*
 * Listener a Task notifies when it is cancelled or fails.
 */
package net.vallara.autopilot.task;

import net.vallara.autopilot.utils.ErrorInfo;

public interface TaskCallback {
    void onCancel();

    void onFail(ErrorInfo errorInfo);
}
