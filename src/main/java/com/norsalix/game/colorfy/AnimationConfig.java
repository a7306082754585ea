/*
 * Fixed animation timings in milliseconds, plus a switch for the pen animation, all returned as
 * constants from static methods. Callers read them each time rather than caching any state.
 */
package com.norsalix.game.colorfy;

/**
 * Timings of the painting animations: the replay of a picture and the fades around it.
 */
public final class AnimationConfig {

    private AnimationConfig() {
    }

    /**
     * Whether a finished colour's pen moves to the end of the palette with an animation.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Milliseconds before a replay starts.
     */
    public static long startDelay() {
        return 500L;
    }

    /**
     * Milliseconds between two cells of a replay.
     */
    public static long stepDelay() {
        return 40L;
    }

    /**
     * Milliseconds a fade lasts.
     */
    public static long getFadeDuration() {
        return 300L;
    }
}
