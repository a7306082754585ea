/*
 * Returns a fixed list of day numbers on each call; Arrays.asList gives a fixed-size list, so
 * callers cannot add or remove days.
 */
package com.norsalix.game.colorfy.model;

import java.util.Arrays;
import java.util.List;

/**
 * The login days that bring a reward, as counted from the first login (the same days
 * PictureStats labels).
 */
public final class LogInRewardData {
    private LogInRewardData() {
    }

    public static List<Integer> getDays() {
        return Arrays.asList(1, 2, 3, 7, 30);
    }
}
