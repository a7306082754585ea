/*
 * Creates a pen by reflection through its no-argument constructor; a class that has no such
 * constructor, or hides it, fails with an IllegalArgumentException carrying the class name.
 */
package com.norsalix.game.colorfy.painting.pen;

/**
 * Builds a pen of the given kind.
 */
public final class PenFactory {
    public static <T extends Pen> T create(Class<T> kind) {
        try {
            return kind.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(kind.getName(), e);
        }
    }
}
