/*
 * Base download task on DispatchTask that carries an optional observer and sink and drops both
 * when cancelled; its failure and timeout handlers only defer to the superclass.
 */
package net.vallara.ads.common.download;

import net.vallara.ads.common.task.DispatchTask;
import net.vallara.ads.common.task.TaskQueue;
import net.vallara.ads.common.util.ErrorInfo;

public class DownloadTask extends DispatchTask {
    private Sink sink;

    public Observer observer;

    protected DownloadTask(TaskQueue queue) {
        super(queue);
    }

    @Override
    public void onFailed(ErrorInfo error) {
        super.onFailed(error);
    }

    public interface Observer {
    }

    @Override
    public void cancel() {
        super.cancel();
        this.sink = null;
        this.observer = null;
    }

    public interface Sink {
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
    }
}
