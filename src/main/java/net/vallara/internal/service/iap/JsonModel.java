/*
 * Wraps a JSON object for subclasses, keeping it as given and serialising it back when asked.
 */
package net.vallara.internal.service.iap;

import org.json.JSONObject;

public class JsonModel {
    protected final JSONObject json;

    public JsonModel(JSONObject json) {
        this.json = json;
    }

    protected final String toJsonString() {
        return this.json.toString();
    }
}
