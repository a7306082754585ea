/*
 * Static tool settings, plus a per-tool use counter kept in a preferences file. logEvent raises
 * the counter stored under the event's value and sends the event to analytics. The getters read
 * the counters back under the names that getPropName gives.
 */
package com.norsalix.game.colorfy.painting;

import com.talsaria.util.SpUtils;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.painting.tool.HintStore;

import net.vallara.common.analytics.AnalyticsLogger;

/**
 * Settings of the tool buttons, and how often each tool was used (a hint is a "paint" tool use).
 */
public final class ToolStats {
    private static final String FILE = "tool_use_count_file";

    private ToolStats() {
    }

    /**
     * Bomb pattern files shipped in assets/bomb.
     */
    public static int getBombFileCount() {
        return 5;
    }

    /**
     * Milliseconds between two rounds of shakes of a prop button.
     */
    public static int getShakeInterval() {
        return 10000;
    }

    public static long getShakeDuration() {
        return 300L;
    }

    public static long getShakeRepeatDelay() {
        return 200L;
    }

    public static String getPropName(int propType) {
        // Every type but BOMB maps to "paint", so HINT and GROUP both count as "paint".
        return propType == PropType.BOMB ? "bomb" : "paint";
    }

    /**
     * Logs a tool event and counts the use of the tool it names.
     */
    public static void logEvent(String eventId, String key, String value) {
        // The value is the counter's key: logEvent(..., "bomb") raises the "bomb" count from 0 to
        // 1, and any other value gets its own counter.
        SpUtils.putIntInFile(FILE, value, SpUtils.getIntInFile(FILE, value, 0) + 1);
        AnalyticsLogger.logEvent(eventId, key, value);
    }

    public static int getTotalBoomUsed() {
        return SpUtils.getIntInFile(FILE, getPropName(PropType.BOMB), 0);
    }

    public static int getTotalPaintUsed() {
        // Reads the "paint" counter, which hint uses raise.
        return SpUtils.getIntInFile(FILE, getPropName(PropType.HINT), 0);
    }

    public static int getBoomExtra() {
        return BombStore.getTotalBombCount();
    }

    public static int getPaintExtra() {
        return HintStore.getTotalHintCount();
    }
}
