/*
 * A plain holder of two lists; colour 2, cell 5 is stored as (3 << 16) | 6 = 196614.
 */
package com.norsalix.game.colorfy.model.picture;

import java.util.List;

/**
 * The legacy saved sequence: steps encoded ((colour + 1) << 16) | (cell + 1), and the number of
 * cells painted per colour.
 */
public final class PaintSequence {
    public List<Integer> a;
    public List<Integer> b;
}
