package net.vallara.autopilot.core.resource;

import java.util.List;

/**
 * Runnable that carries its arguments to whichever thread runs it, then calls downloadResources.
 */
public final class ResourceResolver$1 implements Runnable {
    final ResourceResolver resolver;
    final List resources;
    final String subDir;
    final Runnable callback;

    public ResourceResolver$1(ResourceResolver resolver, List resources, String subDir, Runnable callback) {
        this.resolver = resolver;
        this.resources = resources;
        this.subDir = subDir;
        this.callback = callback;
    }

    @Override
    public final void run() {
        resolver.downloadResources(resources, subDir, callback);
    }
}
