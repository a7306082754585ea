package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import java.io.File;
import java.util.Collection;

/**
 * Deletes the downloaded files of the given remote resources from realFolderPath. Local resources
 * are skipped, and the folder itself stays.
 */
public final class ResourceResolver$3 implements Runnable {
    final ResourceResolver resolver;
    final String realFolderPath;
    final Collection resources;

    public ResourceResolver$3(ResourceResolver resolver, String realFolderPath, Collection resources) {
        this.resolver = resolver;
        this.realFolderPath = realFolderPath;
        this.resources = resources;
    }

    @Override
    public final void run() {
        // With an empty folder, nothing is deleted, since buildLocalPath would point straight into
        // the resource root.
        if (TextUtils.isEmpty(realFolderPath)) {
            return;
        }
        for (final Object e : resources) {
            final Resource resource = (Resource) e;
            // Local resources have no downloaded file
            if (resource.getFilePathType() == 2)
                continue;
            final File file = new File(resolver.buildLocalPath(resource.url, realFolderPath));
            // The result is ignored, so a file that is already missing is fine.
            file.delete();
        }
    }
}
