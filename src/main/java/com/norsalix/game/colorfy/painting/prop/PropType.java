/*
 * Int codes for prop buttons; ToolStats maps BOMB to "bomb" and every other code to "paint".
 */
package com.norsalix.game.colorfy.painting.prop;

/**
 * The kinds of prop button: one tool, or a group of tools.
 */
public final class PropType {
    public static final int BOMB = 1;
    public static final int HINT = 2;
    public static final int GROUP = 3;

    private PropType() {
    }
}
