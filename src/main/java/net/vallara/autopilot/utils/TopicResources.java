/*
 * Walks the downloadable resources described in a topic's variations and hands each Resource to a
 * callback, and a callback returning true stops the whole walk at once. Only topics of type
 * life_time, one_day or local_life_time are walked. Each variation is read by matchUrlResources
 * when its "type" is "url" and by matchMemberResources when it is "struct", and other types are
 * skipped. Gson shape errors are reported through DebugLog.assertFailed instead of propagating.
 */
package net.vallara.autopilot.utils;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.tormerio.app.framework.AppContext;
import net.vallara.autopilot.core.JsonUtils;
import net.vallara.autopilot.core.resource.Resource;

public final class TopicResources {
    public static void forEachResource(final JsonObject topicObj, final TopicResources.ResourceCallback callback) {
        if (topicObj == null) {
            return;
        }
        // Any other topic_type ends the walk before the callback ever runs.
        String topicType = JsonUtils.getStringValue(topicObj, "topic_type");
        if (!(TextUtils.equals(topicType, "life_time") || TextUtils.equals(topicType, "one_day") || TextUtils.equals(topicType, "local_life_time"))) {
            return;
        }
        try {
            JsonObject variations = topicObj.getAsJsonObject("variations");
            if (variations == null) {
                return;
            }
            // Variations are visited in JSON object order. One without "type" is reported and
            // skipped, unless assertFailed throws in a debug build.
            for (Map.Entry<String, JsonElement> variationEntry : variations.entrySet()) {
                JsonObject variationObj = variationEntry.getValue().getAsJsonObject();
                JsonElement typeElement = variationObj.get("type");
                if (typeElement == null) {
                    DebugLog.assertFailed(AppContext.getContext(), "No \"type\" defined in topicId(" + JsonUtils.getStringValue(topicObj, "topic_id") + "), variationName(" + variationEntry.getKey() + ')');
                    continue;
                }
                String type = typeElement.getAsString();
                if (TextUtils.equals(type, "url")) {
                    // A true result means the callback asked to stop, so the remaining variations
                    // are not visited.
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

    /**
     * Only members whose declared type is "url" are treated as resources. For members_type
     * {"icon":"url","title":"string"}, only "icon" is read from each value. Returns true as soon
     * as the callback asks to stop.
     */
    private static boolean matchMemberResources(final JsonObject variationObj, final TopicResources.ResourceCallback callback) {
        JsonObject memberTypes = variationObj.getAsJsonObject("members_type");
        if (memberTypes == null) {
            try {
                // fall back to "member_type" given as a JSON string
                memberTypes = (new JsonParser()).parse(JsonUtils.getStringValue(variationObj, "member_type")).getAsJsonObject();
            } catch (JsonParseException e) {
                DebugLog.assertFailed(AppContext.getContext(), e.toString());
            } catch (ClassCastException e) {
                DebugLog.assertFailed(AppContext.getContext(), e.toString());
            }
        }
        // When neither form is present or parseable, the variation yields no resources.
        if (memberTypes == null) {
            return false;
        }
        List<String> stringMemberNames = new ArrayList<>();
        for (Map.Entry<String, JsonElement> memberEntry : memberTypes.entrySet()) {
            if (TextUtils.equals(memberEntry.getValue().getAsString(), "url")) {
                stringMemberNames.add(memberEntry.getKey());
            }
        }
        // With a "values" array, each element is an object whose url-typed members are resource
        // objects for Resource.fromJson. Without it, a single "value" string holds a JSON object
        // whose url-typed members are plain URL strings for Resource.fromUrl.
        JsonArray rawValues = variationObj.getAsJsonArray("values");
        if (rawValues != null) {
            for (int i = 0; i < rawValues.size(); ++i) {
                JsonObject rawValueList = rawValues.get(i).getAsJsonObject();
                for (String stringAttributeName : stringMemberNames) {
                    JsonObject rawResource = rawValueList.getAsJsonObject(stringAttributeName);
                    Resource resource = Resource.fromJson(rawResource);
                    // A member that the factory returns null for is skipped without calling the
                    // callback.
                    if (resource != null) {
                        if (callback.accept(resource)) {
                            return true;
                        }
                    }
                }
            }

        } else {
            JsonElement keyValueElement = variationObj.get("value");
            String keyValue = keyValueElement.getAsString();
            JsonObject rawValueList = (new JsonParser()).parse(keyValue).getAsJsonObject();

            for (String stringAttributeName : stringMemberNames) {
                String rawResource = JsonUtils.getStringValue(rawValueList, stringAttributeName);
                Resource resource = Resource.fromUrl(rawResource);
                if (resource != null) {
                    if (callback.accept(resource)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A "values" array lists resource objects; without it, the variation object itself is the
     * single resource description.
     */
    private static boolean matchUrlResources(final JsonObject variationObj, final TopicResources.ResourceCallback callback) {
        JsonArray rawValues = variationObj.getAsJsonArray("values");
        if (rawValues != null) {
            for (int i = 0; i < rawValues.size(); ++i) {
                Resource resource = Resource.fromJson(rawValues.get(i).getAsJsonObject());
                if (resource != null) {
                    if (callback.accept(resource)) {
                        return true;
                    }
                }
            }
        } else {
            Resource resource = Resource.fromJson(variationObj);
            if (resource != null) {
                if (callback.accept(resource)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return true to stop the walk, or false to go on to the next resource.
     */
    public interface ResourceCallback {
        boolean accept(Resource resource);
    }
}
