/*
 * Wraps a DownloadTask as a dispatcher Task and reads its path and resource back through group.
 * canRunWith treats two wrappers as matching only when both their target path and their resource
 * url are equal, and never matches other task types.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import net.vallara.autopilot.task.Task;

final class ResourceTaskWrapper extends Task {

    final private String release() {
        return ((DownloadTask) group).path;
    }

    final private Resource getResource() {
        return ((DownloadTask) group).resource;
    }

    ResourceTaskWrapper(Resource resource, String path) {
        super(new DownloadTask(resource, path));
    }

    @Override
    public final boolean canRunWith(Task task) {
        if (task instanceof ResourceTaskWrapper) {
            ResourceTaskWrapper ob = (ResourceTaskWrapper) task;
            return TextUtils.equals(release(), ob.release()) &&
                   TextUtils.equals(getResource().url, ob.getResource().url);
        } else {
            return false;
        }
    }
}
