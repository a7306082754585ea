/*
 * Task queue that performs one HTTP fetch for a URL and settles the tasks attached to it. dispatch
 * logs the URL, then either starts the HttpRequest with a Handler created on the dispatching
 * thread or, when the URL is empty, fails at once with code 404. A successful response calls
 * cancelAll. An unsuccessful one calls start with an ErrorInfo carrying the response code, and a
 * transport failure passes its own error through. stop also cancels the HTTP request.
 */
package net.vallara.ads.common.download;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import net.vallara.ads.common.task.TaskQueue;
import net.vallara.ads.common.http.HttpRequest;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

public class UrlRequest extends TaskQueue {
    protected final String url;
    protected final HttpRequest loader;

    UrlRequest(String url) {
        this(new HttpRequest(url));
    }

    private UrlRequest(HttpRequest loader) {
        this.url = loader.getUrl();
        this.loader = loader;
        this.loader.setProgressListener(new HttpRequest.ProgressListener() {
            @Override
            public final void onProgress() {
                // Walks a snapshot of the attached tasks without notifying them.
                for (Object task : new ArrayList<>(UrlRequest.this.tasks)) {
                }
            }
        });
        this.loader.setListener(new HttpRequest.Listener() {
            @Override
            public final void onSuccess(HttpRequest request) {
                UrlRequest.this.stopped = true;
                int code = request.responseCode;
                if (request.isSuccess()) {
                    UrlRequest.this.cancelAll();
                } else {
                    UrlRequest.this.start(new ErrorInfo(code, ""));
                }
            }

            @Override
            public final void onFailure(HttpRequest request, ErrorInfo error) {
                UrlRequest.this.start(error);
            }
        });
    }

    @Override
    public void dispatch() {
        Logger.debug(this.url);
        if (TextUtils.isEmpty(this.url)) {
            start(new ErrorInfo(404, "url empty"));
        } else {
            this.loader.start(new Handler());
        }
    }

    @Override
    public final void stop() {
        super.stop();
        this.loader.cancel();
    }
}
