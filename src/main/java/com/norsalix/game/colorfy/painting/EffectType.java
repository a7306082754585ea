/*
 * Int codes for overlay effects; the painter passes BURST with each newly painted cell.
 */
package com.norsalix.game.colorfy.painting;

/**
 * The overlays the zoom/pan controller can show over a point of the picture.
 */
public final class EffectType {
    public static final int BURST = 1;
    public static final int RING = 2;
    public static final int MAGNIFIER = 3;

    private EffectType() {
    }
}
