/*
 * URL request that stores the response body at a local path, which defaults to the URL's cache
 * file path. Its own loader listener ends with cancelAll after a successful write. A non-success
 * response, a failed write (code -1000) or a transport failure is passed to start as an error
 * instead. dispatch skips the network when the target file already exists and also ends with
 * cancelAll.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.bitmap.FileUtils;
import net.vallara.ads.common.http.HttpRequest;
import net.vallara.ads.common.util.ErrorInfo;

import java.io.File;

public final class FileRequest extends UrlRequest {
    protected final String localPath;

    public FileRequest(Context context, String url, String localPath) {
        super(url);
        if (TextUtils.isEmpty(localPath)) {
            this.localPath = FileUtils.cacheFilePath(context, url);
        } else {
            this.localPath = localPath;
        }
        this.loader.setListener(new HttpRequest.Listener() {
            @Override
            public final void onSuccess(HttpRequest request) {
                if (request.isSuccess()) {
                    if (FileUtils.writeBytes(FileRequest.this.localPath, request.responseBody)) {
                        FileRequest.this.cancelAll();
                    } else {
                        FileRequest.this.start(new ErrorInfo(-1000, ""));
                    }
                } else {
                    FileRequest.this.start(request.getError());
                }
            }

            @Override
            public final void onFailure(HttpRequest request, ErrorInfo error) {
                FileRequest.this.start(error);
            }
        });
    }

    @Override
    public final void dispatch() {
        // An empty localPath, which happens when no cache directory is available, still forces a
        // download. writeBytes then finds no parent directory, so the request ends with error
        // -1000.
        if (TextUtils.isEmpty(this.localPath) || !new File(this.localPath).exists()) {
            super.dispatch();
        } else {
            cancelAll();
        }
    }
}
