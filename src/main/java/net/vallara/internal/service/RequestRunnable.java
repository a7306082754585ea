/*
 * Runs on the dispatcher's thread once for each enqueued task and picks one of three paths. It
 * returns a cached response if the key has one, attaches the task to an in-flight request with the
 * same key, or starts a new request. A task started here is first in the list that handleResponse
 * and notifyFailure later drain, so it is answered along with the tasks that attached to it.
 */
package net.vallara.internal.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import net.vallara.common.error.AcbError;
import net.vallara.internal.service.signed.BaseRequest;
import net.vallara.internal.service.support.AcbLogger;

final class RequestRunnable implements Runnable {
    final RequestDispatcher dispatcher;
    final ServerApiTask task;
    final Context context;

    RequestRunnable(RequestDispatcher dispatcher, ServerApiTask task, Context context) {
        this.dispatcher = dispatcher;
        this.task = task;
        this.context = context;
    }

    public final void run() {
        final String key = task.getCacheKey();

        // get from in-memory cache if possible
        if (key != null) {
            ApiResponse apiResponse = dispatcher.responseCache.get(key);
            // A cache hit skips the network entirely, and the result still reaches onSuccess
            // through the task's own handler.
            if (apiResponse != null) {
                AcbLogger.log(
                    context, Log.DEBUG,
                    "ServerAPIConnection - from cache, key=" + key + " object=" + apiResponse);
                task.deliverResult(apiResponse);
                return;
            }
        }

        // check pending requests
        ArrayList<ServerApiTask> pendingTasks = dispatcher.pendingRequests.get(key);
        // A null key is never put into the map, so lookup finds nothing for it and an un-keyed
        // task always sends its own request.
        if (pendingTasks != null) {
            AcbLogger.log(context, Log.DEBUG, "ServerAPIConnection - attached, key=" + key);

            pendingTasks.add(task);
            return;
        }

        // is no previous request, send the new task
        ArrayList<ServerApiTask> newArray = new ArrayList<>();
        newArray.add(task);
        // Only keyed tasks are registered, so later tasks with the same key attach instead of
        // sending a duplicate request until the response or failure removes the entry.
        if (key != null) {
            dispatcher.pendingRequests.put(key, newArray);
        }

        BaseRequest request = task.createRequest();
        AcbLogger.log(
            Services.getContext(), Log.DEBUG,
            "ServerAPIConnection - start, key=" + key + " url=" + task.getUrl()
            + "\nparameter=" + task.getParameters());
        request.setListener(new BaseRequest.HttpRequestListener() {
                @Override
                public final void onComplete(BaseRequest baseRequest) {
                    task.handleResponse(
                        baseRequest, dispatcher.pendingRequests, dispatcher.responseCache);
                }

                @Override
                public final void onError(AcbError error) {
                    AcbLogger.log(
                        context, Log.DEBUG, "ServerAPIConnection - failure, key=" + key
                        + ", error=" + error);
                    task.notifyFailure(error, dispatcher.pendingRequests);
                }
            });
        // The no-arg Handler binds to the current thread's looper, which is the dispatcher thread
        // because this runnable was posted there.
        Handler handler = new Handler();
        // The request runs asynchronously, and its outcome arrives only through the listener set
        // above.
        request.synchronous = false;
        request.handler = handler;
        request.execute();
    }
}
