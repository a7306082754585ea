package net.vallara.autopilot.utils;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.o;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tormerio.app.framework.AppContext;
import net.vallara.autopilot.core.JsonUtils;
import net.vallara.autopilot.core.resource.Resource;

public final class TopicResources {
    /**
     * Visits the resources of topics whose type is life_time, one_day or local_life_time, and
     * skips all other types. It stops as soon as the callback returns true.
     */
    public static void forEachResource(final JsonObject topicObj, final TopicResources.ResourceCallback callback) {
        if (topicObj == null) {
            return;
        }
        String topicType = JsonUtils.getStringValue(topicObj, "topic_type");
        if (!(TextUtils.equals(topicType, "life_time") || TextUtils.equals(topicType, "one_day") || TextUtils.equals(topicType, "local_life_time"))) {
            return;
        }
        try {
            JsonObject variations = topicObj.e("variations");
            if (variations == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> variationEntry : variations.a.entrySet()) {
                JsonObject variationObj = variationEntry.getValue().i();
                JsonElement typeElement = variationObj.c("type");
                if (typeElement == null) {
                    DebugLog.assertFailed(AppContext.getContext(), "No \"type\" defined in topicId(" + JsonUtils.getStringValue(topicObj, "topic_id") + "), variationName(" + variationEntry.getKey() + ')');
                    // A variation without a type is skipped after the assertion. That happens only
                    // when assertFailed does not throw.
                    continue;
                }
                String type = typeElement.c();
                if (TextUtils.equals(type, "url")) {
                    if (matchUrlResources(variationObj, callback)) {
                        return;
                    }
                } else if (TextUtils.equals(type, "struct")) {
                    if (matchMemberResources(variationObj, callback)) {
                        return;
                    }
                }
            }
        } catch (ClassCastException e) {
            DebugLog.assertFailed(AppContext.getContext(), e.toString());
        } catch (IllegalStateException e) {
            DebugLog.assertFailed(AppContext.getContext(), e.toString());
        }
    }

    private static boolean matchMemberResources(final JsonObject variationObj, final TopicResources.ResourceCallback callback) {
        JsonObject memberTypes = variationObj.e("members_type");
        if (memberTypes == null) {
            try {
                // fall back to "member_type" given as a JSON string
                memberTypes = (new JsonParser()).a(JsonUtils.getStringValue(variationObj, "member_type")).i();
            } catch (o e) {
                DebugLog.assertFailed(AppContext.getContext(), e.toString());
            } catch (ClassCastException e) {
                DebugLog.assertFailed(AppContext.getContext(), e.toString());
            }
        }
        if (memberTypes == null) {
            return false;
        }
        List<String> stringMemberNames = new ArrayList<>();
        for (Map.Entry<String, JsonElement> memberEntry : memberTypes.a.entrySet()) {
            // Only members whose declared type is "url" are treated as resources.
            if (TextUtils.equals(memberEntry.getValue().c(), "url")) {
                stringMemberNames.add(memberEntry.getKey());
            }
        }
        JsonArray rawValues = variationObj.d("values");
        if (rawValues != null) {
            for (int i = 0; i < rawValues.a(); ++i) {
                JsonObject rawValueList = rawValues.a(i).i();
                for (String stringAttributeName : stringMemberNames) {
                    JsonObject rawResource = rawValueList.e(stringAttributeName);
                    Resource resource = Resource.from(rawResource);
                    if (resource != null) {
                        if (callback.accept(resource)) {
                            return true;
                        }
                    }
                }
            }

        } else {
            // With no "values" array, "value" must hold a JSON string. A missing value throws
            // here, and a parse failure is not caught in this method.
            JsonElement keyValueElement = variationObj.c("value");
            String keyValue = keyValueElement.c();
            JsonObject rawValueList = (new JsonParser()).a(keyValue).i();

            for (String stringAttributeName : stringMemberNames) {
                String rawResource = JsonUtils.getStringValue(rawValueList, stringAttributeName);
                Resource resource = Resource.fromString(rawResource);
                if (resource != null) {
                    if (callback.accept(resource)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean matchUrlResources(final JsonObject variationObj, final TopicResources.ResourceCallback callback) {
        JsonArray rawValues = variationObj.d("values");
        if (rawValues != null) {
            for (int i = 0; i < rawValues.a(); ++i) {
                Resource resource = Resource.from(rawValues.a(i).i());
                if (resource != null) {
                    if (callback.accept(resource)) {
                        return true;
                    }
                }
            }
        } else {
            // With no "values" array, the variation object itself is read as the resource.
            Resource resource = Resource.from(variationObj);
            if (resource != null) {
                if (callback.accept(resource)) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface ResourceCallback {
        boolean accept(Resource resource);
    }
}
