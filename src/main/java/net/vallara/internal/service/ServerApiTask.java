/*
 * Base for one server call. Subclasses supply the URL, parameters, cache key and parser, and
 * receive onSuccess or onError. enqueue captures a Handler on the calling thread and posts a
 * RequestRunnable to the dispatcher. When the request completes, handleResponse parses the body,
 * caches the result and hands it to every task waiting under the same key, each on its own
 * captured handler. Tasks sharing a non-null key therefore share one network request and one
 * cached response.
 */
package net.vallara.internal.service;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.tormerio.commons.http.connection.HttpConnection;

import java.util.ArrayList;
import java.util.Map;

import net.vallara.common.error.AcbError;
import net.vallara.internal.service.signed.BaseRequest;
import net.vallara.internal.service.signed.SignedRequest;
import net.vallara.internal.service.support.AcbLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerApiTask {
    protected ServerApiTask() {}

    protected abstract JSONObject getParameters();

    protected abstract String getUrl();

    protected abstract ApiResponse parseResponse(JSONObject data);

    protected abstract String getCacheKey();

    protected abstract void onSuccess(ApiResponse response);

    protected abstract void onError(AcbError error);

    /**
     * Defaults to a signed POST of getParameters to getUrl; subclasses may override it.
     */
    protected BaseRequest createRequest() {
        return new SignedRequest(getUrl(), HttpConnection.HttpMethod.POST, getParameters());
    }

    /**
     * Set once by enqueue; deliverResult and notifyFailure post through it, so they work only
     * after enqueue has run.
     */
    private Handler handler;

    /**
     * A non-null handler means the task was already enqueued, so later calls are ignored and one
     * instance runs at most once. The no-arg Handler needs a Looper on the calling thread; Android
     * throws otherwise.
     */
    protected void enqueue() {
        if (handler != null) {
            return;
        }
        handler = new Handler();
        RequestDispatcher dispatcher = RequestDispatcher.instance;
        Context context = Services.getContext();
        dispatcher.handler.post(new RequestRunnable(dispatcher, this, context));
    }

    /**
     * Posts the error to every task waiting under this key and then drops the key. With a null key
     * the error is posted to this task only.
     */
    protected final void notifyFailure(final AcbError error,
        Map<String, ArrayList<ServerApiTask>> pendingRequests) {
        // notify the waiting tasks
        if (this.getCacheKey() != null) {
            ArrayList<ServerApiTask> tasks = pendingRequests.get(this.getCacheKey());
            if (tasks != null) {
                for (final ServerApiTask task : tasks) {
                    // Each waiting task is notified on its own handler, so errors reach each
                    // caller on the thread it enqueued from.
                    task.handler.post(new FailureRunnable(task, error));
                }
            }
            // Removing the key lets the next task with this key start a fresh request instead of
            // joining a finished one.
            pendingRequests.remove(this.getCacheKey());
        } else {
            handler.post(new FailureRunnable(this, error));
        }
    }

    protected final void handleResponse(BaseRequest baseRequest, Map<String,
        ArrayList<ServerApiTask>> pendingRequests, LruCache<String, ApiResponse> responseCache) {
        AcbLogger.log(Services.getContext(), Log.DEBUG, "BodyString:" + baseRequest.getResponseBody());

        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty("")) {
            jsonObject = SignedRequest.decryptResponse(baseRequest.getResponseBody(), "");
        } else {
            // A body that is not valid JSON leaves jsonObject null, and the meta check below then
            // reports it as a data error.
            try {
                jsonObject = new JSONObject(baseRequest.getResponseBody());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AcbLogger.log(Services.getContext(), Log.DEBUG, "Response:" + jsonObject);

        // Parse Data
        JSONObject data = jsonObject == null ? null : jsonObject.optJSONObject("data");
        JSONObject metaObject = jsonObject == null ? null : jsonObject.optJSONObject("meta");
        // Success requires meta.code equal to 200, for example {"meta":{"code":200},"data":{...}}.
        // A missing meta or code (optInt gives 0) fails with error 1, "DataError".
        if (metaObject == null || metaObject.optInt("code") != 200) {
            AcbLogger.log(Services.getContext(), Log.DEBUG, "ServerAPIConnection - data error");
            notifyFailure(new AcbError(1, "DataError"), pendingRequests);
            return;
        }

        ApiResponse apiResponse = null;
        // A successful reply without a data object still counts as success and delivers a null
        // response.
        if (data != null) {
            apiResponse = this.parseResponse(data);
        }

        // add to cache
        if (apiResponse != null && getCacheKey() != null) {
            responseCache.put(getCacheKey(), apiResponse);
        }

        AcbLogger.log(Services.getContext(), Log.DEBUG,
                      "ServerAPIConnection - object created, key=" + getCacheKey()
                      + " object=" + apiResponse);

        // notify the waiting tasks
        if (getCacheKey() != null) {
            ArrayList<ServerApiTask> tasks = pendingRequests.get(getCacheKey());
            if (tasks != null) {
                for (ServerApiTask task : tasks) {
                    task.deliverResult(apiResponse);
                }
            }
            pendingRequests.remove(getCacheKey());
        } else {
            this.deliverResult(apiResponse);
        }
    }

    /**
     * onSuccess runs on the thread that called enqueue, not on the dispatcher thread.
     */
    protected final void deliverResult(final ApiResponse response) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                onSuccess(response);
            }
        });
    }

}
