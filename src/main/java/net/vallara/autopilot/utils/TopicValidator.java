/*
 * Reports whether every resource of a topic has a local file path from ResourceResolver, walking
 * them with TopicResources.forEachResource. A topic the walk skips, or one with no resources,
 * counts as resolved.
 */
package net.vallara.autopilot.utils;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import net.vallara.autopilot.core.JsonUtils;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.resource.ResourceResolver;

public final class TopicValidator {
    public static boolean allResourcesResolved(final JsonObject topicObj) {
        // A one-element list serves as a flag the anonymous callback can change, since a captured
        // local must be final.
        final List<Boolean> validator = Arrays.asList(true);
        TopicResources.forEachResource(topicObj, new TopicResources.ResourceCallback() {
            @Override
            public boolean accept(final Resource resource) {
                String filePath = ResourceResolver.getInstance().getLocalPath(resource, JsonUtils.getStringValue(topicObj, "topic_id"));
                if (TextUtils.isEmpty(filePath)) {
                    validator.set(0, false);
                    // The first resource without a local path decides the answer, so returning
                    // true stops the walk.
                    return true;
                }
                return false;
            }
        });
        return validator.get(0);
    }
}
