/*
 * Declares an empty final class with no state or behavior.
 */
package com.norsalix.game.colorfy.painting.tool;

public final class PowerUpHolder {
}
