/*
 * Keeps a prop button's enabled state in line with two nullable overrides, and stops the button's
 * shake while it is off. A null override means no override, so the button is enabled and the panel
 * is shown. Changes to the overrides take effect only when applyState runs again.
 */
package com.norsalix.game.colorfy.painting;

import com.talsaria.util.WeakHandler;
import com.norsalix.game.colorfy.painting.view.PropView;

/**
 * Whether the prop button of the painting is on and shown. propsEnabled and propsVisible, while
 * not null, hold the button off or on whatever its normal state (the new-user guide turns the
 * props off and clears them again).
 */
public final class PropsController {
    public PropView propsView;
    /** The prop button's shake timer: message 1 repeats, message 2 is a single shake. */
    public WeakHandler handler;
    public Boolean propsEnabled;
    public Boolean propsVisible;

    public PropsController(PropView propsView) {
        this.propsView = propsView;
        // Shares the view's own handler, so removing messages here also stops shakes the view has
        // queued.
        this.handler = propsView.delayedMessenger;
    }

    public boolean isActive() {
        return propsView.isEnabled();
    }

    public void stopAnimation() {
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    public boolean shouldShowPanel() {
        return propsVisible == null || propsVisible;
    }

    /**
     * Puts the button in the state the overrides ask for.
     */
    public void applyState() {
        // Null or true enables the button; only Boolean.FALSE disables it.
        propsView.setEnabled(propsEnabled == null || propsEnabled);
        if (!propsView.isEnabled()) {
            stopAnimation();
        }
    }

    /**
     * Back to the normal state once the overrides are cleared.
     */
    public void restoreState() {
        applyState();
    }
}
