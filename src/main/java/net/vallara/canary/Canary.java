/*
 * A static slot for a LeakCanary RefWatcher, which stays null until something assigns it.
 */
package net.vallara.canary;

import com.squareup.leakcanary.RefWatcher;

/**
 * The app's leak watcher, when it installs one; the ad views look it up after release.
 */
public final class Canary {
    public static RefWatcher refWatcher;
}
