/*
 * A callback that ConfigProvider calls after a refresh has changed the config's values.
 */
package net.vallara.goldeneye.config;

public interface ConfigChangeListener {
    void onConfigChanged();
}
