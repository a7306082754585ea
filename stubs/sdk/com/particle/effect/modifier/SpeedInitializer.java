package com.particle.effect.modifier;

import java.util.Random;

/**
 * Part of the stand-in for the unpublished com.particle.effect library.
 * Gives each dot a speed, in pixels per millisecond, between min and max.
 */
public final class SpeedInitializer {
    private final float min;
    private final float max;

    public SpeedInitializer(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float pick(Random random) {
        return min + random.nextFloat() * (max - min);
    }
}
