/*
 * Handles the reply to the task-content request and copies its valid entries into the manager's
 * map. A reply counts as valid only if it is successful and its JSON "meta.code" is 200. Each
 * element of "data" needs a non-empty "task" and "test_id" and a "content" object with a non-empty
 * "content_id". For example, {"task":"a","test_id":"t1","content":{"content_id":"c1"}} is stored
 * under "a". Both callbacks send "rtot_get_task_content_finished", so listeners learn that the
 * request finished whether it succeeded, failed or returned nothing.
 */
package com.tormerio.app.rtot;

import android.text.TextUtils;

import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.NetworkResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class TaskResponseHandler implements HttpRequest.ResponseListener {

    private final RtotManager manager;

    TaskResponseHandler(final RtotManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(final HttpRequest httpRequest) {
        if (Logger.isDebugging()) {
            Logger.log("rtot", "get response: " + httpRequest.getResponseJson());
        }

        boolean isResponseValid = false;
        if (httpRequest.isSuccessful()) {
            JSONObject jsonObject = httpRequest.getResponseJson();
            if (jsonObject != null) {
                JSONObject meta = jsonObject.optJSONObject("meta");
                if (meta != null) {
                    // optInt gives 0 when "code" is missing or not numeric, so such replies are
                    // treated as invalid.
                    isResponseValid = (meta.optInt("code") == 200);
                }
            }
        }

        if (isResponseValid) {
            JSONArray tasks = httpRequest.getResponseJson().optJSONArray("data");
            if (tasks != null) {
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject jsonObject = tasks.optJSONObject(i);
                    if (jsonObject != null) {
                        String task = jsonObject.optString("task");
                        String testId = jsonObject.optString("test_id");
                        JSONObject content = jsonObject.optJSONObject("content");

                        if (!TextUtils.isEmpty(task) && !TextUtils.isEmpty(testId) && content != null) {
                            String contentId = content.optString("content_id");
                            if (!TextUtils.isEmpty(contentId)) {
                                RtotTask rtotTask = new RtotTask(task, testId, contentId, content);
                                // A task name repeated in "data" overwrites the earlier entry, so
                                // the last one wins. Entries are added only; the manager clears
                                // the map before the request starts.
                                manager.taskContents.put(task, rtotTask);
                            }
                        }
                    }
                }
            }
        }

        // Sent even when the reply was invalid or yielded no tasks.
        EventCenter.sendEvent("rtot_get_task_content_finished");
    }

    @Override
    public final void onError(final NetworkResponse networkResponse) {
        EventCenter.sendEvent("rtot_get_task_content_finished");
        if (Logger.isDebugging()) {
            Logger.log("rtot", "get failed: " + networkResponse);
        }
    }
}
