/*
 * Maps a physical string within a group to a resolved string.
 */
package net.vallara.autopilot;

public interface StringResolver {
    String resolve(final String physical, String group);
}
