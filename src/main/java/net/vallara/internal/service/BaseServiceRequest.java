/*
 * Maps the ServerApiTask hooks onto the subclass's own methods. The parameters come from
 * getRequestBody, the cache key is getPath, and success and failure go to onRequestSucceeded and
 * onRequestFailed. The hooks are final, so subclasses change behavior only through the abstract
 * methods.
 */
package net.vallara.internal.service;

import net.vallara.common.error.AcbError;

import org.json.JSONObject;

/**
 * A service call: its JSON body goes to getUrl() as a signed request (createRequest), the "data"
 * of a meta code 200 answer is parsed by parseResponse, and the outcome arrives on the thread that
 * called start(). Calls with the same path share one request.
 */
public abstract class BaseServiceRequest extends ServerApiTask {

    public abstract String getPath();

    public abstract JSONObject getRequestBody();

    @Override
    public abstract ServiceResult parseResponse(JSONObject json);

    public abstract void onRequestSucceeded(ServiceResult result);

    public abstract void onRequestFailed(AcbError error);

    /**
     * Queues the task through ServerApiTask's enqueue.
     */
    public void start() {
        enqueue();
    }

    @Override
    protected final JSONObject getParameters() {
        return getRequestBody();
    }

    @Override
    protected final String getCacheKey() {
        return getPath();
    }

    @Override
    protected final void onSuccess(ApiResponse response) {
        // This cast holds only while parseResponse returns a ServiceResult.
        onRequestSucceeded((ServiceResult) response);
    }

    @Override
    protected final void onError(AcbError error) {
        onRequestFailed(error);
    }
}
