/*
 * Wraps one NewPicHolder so it can be handed to AppConfig as a single object.
 */
package com.norsalix.game.colorfy.activities.categoryMain.holder;

/**
 * Kept in AppConfig.tagListener: the tag row whose new-picture mark is shown.
 */
public final class TagSelectionListener {
    public final NewPicHolder holder;

    public TagSelectionListener(NewPicHolder holder) {
        this.holder = holder;
    }
}
