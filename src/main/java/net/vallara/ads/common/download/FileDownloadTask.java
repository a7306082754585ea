/*
 * Downloads one URL to a local file through a FileRequest, which is passed up as the task's queue,
 * and reports to a Listener. isBlockedBy reads that queue back and matches another file download
 * with the same URL and local path. After the superclass handlers run, a failure calls the
 * listener's onError and a timeout calls its onComplete. cancel clears the listener, so neither is
 * called afterwards.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.task.DispatchTask;
import net.vallara.ads.common.util.ErrorInfo;

public final class FileDownloadTask extends DownloadTask {
    public Listener listener;

    public FileDownloadTask(Context context, String url, String localPath) {
        super(new FileRequest(context, url, localPath));
    }

    @Override
    public final void onFailed(ErrorInfo error) {
        super.onFailed(error);
        if (this.listener != null) {
            this.listener.onError(error);
        }
    }

    @Override
    public final boolean isBlockedBy(DispatchTask task) {
        if (getClass() == task.getClass()) {
            FileRequest request = (FileRequest) this.queue;
            FileRequest other = (FileRequest) ((FileDownloadTask) task).queue;
            if (TextUtils.equals(request.url, other.url) && TextUtils.equals(request.localPath, other.localPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancel() {
        super.cancel();
        this.listener = null;
    }

    @Override
    public final void onTimeout() {
        super.onTimeout();
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    public interface Listener {
        void onComplete();

        void onError(ErrorInfo error);
    }
}
