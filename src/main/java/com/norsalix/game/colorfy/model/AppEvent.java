/*
 * Both constants hold the same string, so a broadcast under either name reaches the listeners of
 * the other.
 */
package com.norsalix.game.colorfy.model;

/**
 * Names of the events the picture model broadcasts.
 */
public final class AppEvent {
    public static final String PICTURE_OBTAINED_CHANGED = "picture_obtained_changed";
    public static final String PICTURES_CHANGED = PICTURE_OBTAINED_CHANGED;

    private AppEvent() {
    }
}
