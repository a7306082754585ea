/*
 * Sends an HTTP HEAD request with OkHttp, adding the given headers with encoded values, and
 * executes it synchronously. The response is wrapped as a HeadResponse that offers the status
 * code, headers and cancel. Failures, checked ones included, are rethrown unchanged through
 * sneakyThrow.
 */
package com.ss.android.socialbase.downloader.impls;

import java.io.IOException;
import java.util.List;

import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HeadRequestFactory;
import com.ss.android.socialbase.downloader.network.HeadResponse;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpHeadFactory implements HeadRequestFactory {
    /**
     * The response is returned whatever its status code, and callers read the code. A missing
     * client becomes an IOException.
     */
    @Override // com.ss.android.socialbase.downloader.network.HeadRequestFactory
    public final HeadResponse createHeadRequest(String url, List<HttpHeader> list) {
        try {
            OkHttpClient okHttpClient = DownloadManager.getHttpClient();
            if (okHttpClient == null) {
                throw new IOException("can't get httpClient");
            }
            final Request.Builder builderHead = new Request.Builder().url(url).head();
            if (list != null && list.size() > 0) {
                for (HttpHeader httpHeader : list) {
                    builderHead.addHeader(httpHeader.name, DownloadUtils.encodeHeaderValue(httpHeader.value));
                }
            }
            final Call callNewCall = okHttpClient.newCall(builderHead.build());
            final Response responseExecute = callNewCall.execute();
            if (responseExecute == null) {
                throw new IOException("can't get response");
            }
            return new HeadResponse() {
                @Override // com.ss.android.socialbase.downloader.network.HeadResponse
                public final int getResponseCode() {
                    return responseExecute.code();
                }

                @Override // com.ss.android.socialbase.downloader.network.HeadResponse
                public final String getHeader(String name) {
                    return responseExecute.header(name);
                }

                // Skips calls that are already canceled.
                @Override // com.ss.android.socialbase.downloader.network.HeadResponse
                public final void cancel() {
                    Call call = callNewCall;
                    if (call == null || call.isCanceled()) {
                        return;
                    }
                    callNewCall.cancel();
                }
            };
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same erased cast as in the connection factory: the throwable leaves unchanged while the
        // compiler sees an unchecked type.
        throw (T) thrown;
    }
}
