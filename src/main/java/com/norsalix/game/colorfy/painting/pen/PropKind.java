/*
 * The two tool kinds a pen reports through getPropKind.
 */
package com.norsalix.game.colorfy.painting.pen;

/**
 * The tools a prop pen can be.
 */
public enum PropKind {
    BOMB,
    HINT
}
