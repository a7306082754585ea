/*
 * Opens an HTTP GET download connection with OkHttp. The request carries the given headers with
 * encoded values and is executed synchronously. The response is wrapped in a Connection that
 * exposes the body stream, status code, headers, cancel and end. A gzip Content-Encoding gets the
 * stream wrapped in a GZIPInputStream, and every failure, checked or not, leaves unchanged through
 * sneakyThrow.
 */
package com.ss.android.socialbase.downloader.impls;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.Connection;
import com.ss.android.socialbase.downloader.network.ConnectionFactory;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpConnectionFactory implements ConnectionFactory {
    /**
     * Blocks until the response headers arrive and returns null when the response has no body. A
     * missing client becomes an IOException, which is rethrown as is.
     */
    @Override // com.ss.android.socialbase.downloader.network.ConnectionFactory
    public final Connection createConnection(int downloadId, String url, List<HttpHeader> list) {
        try {
            OkHttpClient okHttpClient = DownloadManager.getHttpClient();
            if (okHttpClient == null) {
                throw new IOException("can't get httpClient");
            }
            Request.Builder builderUrl = new Request.Builder().url(url);
            if (list != null && list.size() > 0) {
                for (HttpHeader httpHeader : list) {
                    // Each value goes through DownloadUtils.encodeHeaderValue before OkHttp's
                    // addHeader validates it.
                    builderUrl.addHeader(httpHeader.name, DownloadUtils.encodeHeaderValue(httpHeader.value));
                }
            }
            final Call callNewCall = okHttpClient.newCall(builderUrl.build());
            final Response responseExecute = callNewCall.execute();
            if (responseExecute == null) {
                throw new IOException("can't get response");
            }
            final ResponseBody responseBodyBody = responseExecute.body();
            if (responseBodyBody != null) {
                InputStream inputStreamByteStream = responseBodyBody.byteStream();
                String strHeader = responseExecute.header("Content-Encoding");
                // Wraps the stream only when Content-Encoding equals gzip ignoring case and the
                // body isn't already a GZIPInputStream. For example, "GZIP" on a raw stream gets
                // wrapped, while no header keeps the raw stream. The GZIPInputStream constructor
                // reads the gzip header, so it can block or throw here.
                final InputStream gZIPInputStream = ((strHeader == null || !"gzip".equalsIgnoreCase(strHeader)) || (inputStreamByteStream instanceof GZIPInputStream)) ? inputStreamByteStream : new GZIPInputStream(inputStreamByteStream);
                return new Connection() {
                    @Override // com.ss.android.socialbase.downloader.network.Connection
                    public final InputStream getInputStream() {
                        return gZIPInputStream;
                    }

                    @Override // com.ss.android.socialbase.downloader.network.Connection
                    public final int getResponseCode() {
                        return responseExecute.code();
                    }

                    @Override // com.ss.android.socialbase.downloader.network.Connection
                    public final String getHeader(String name) {
                        return responseExecute.header(name);
                    }

                    // Does nothing when the call is already canceled.
                    @Override // com.ss.android.socialbase.downloader.network.Connection
                    public final void cancel() {
                        Call call = callNewCall;
                        if (call == null || call.isCanceled()) {
                            return;
                        }
                        callNewCall.cancel();
                    }

                    // Closes the body, then cancels the call if it isn't canceled yet. Every error
                    // is swallowed, so end never throws.
                    @Override // com.ss.android.socialbase.downloader.network.Connection
                    public final void end() {
                        try {
                            if (responseBodyBody != null) {
                                responseBodyBody.close();
                            }
                            if (callNewCall == null || callNewCall.isCanceled()) {
                                return;
                            }
                            callNewCall.cancel();
                        } catch (Throwable unused) {
                        }
                    }
                };
            }
            return null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is. At the call
        // site T is inferred as RuntimeException, and the return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
