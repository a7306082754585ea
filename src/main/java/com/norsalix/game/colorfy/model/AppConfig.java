/*
 * Reads three home-screen values from the app config only when first asked, and keeps them in
 * boxed fields where null means not read yet; flush() sets them back to null so the next call
 * reads them again. The bonus picture count lives in shared preferences and is read fresh on every
 * call.
 */
package com.norsalix.game.colorfy.model;

import com.talsaria.util.SpUtils;
import com.tormerio.commons.config.ConfigReader;

/**
 * The home screen's switches from the app config (Application.Home) and the count of bonus
 * pictures the user has taken. The first free_bonus_count bonus pictures are free, later ones cost
 * a reward ad. flush() reads the switches again.
 */
public enum AppConfig {
    Instance;

    /**
     * The tag row that shows the selected tag's counts.
     */
    public Object tagListener;
    private Integer freeBonusCount;
    private Boolean retentionRemoved;
    private Boolean secondTagSelected;

    public int getBonusCount() {
        return SpUtils.getInt("bonus_picture_count", 0);
    }

    public void setBonusCount(int count) {
        SpUtils.putInt("bonus_picture_count", count);
    }

    public boolean needsRewardAdForBonus() {
        if (freeBonusCount == null) {
            // The default of 1 makes the first bonus free: a count of 0 gives false, and once one
            // bonus is taken a count of 1 gives true.
            freeBonusCount = ConfigReader.getInt(1, new String[]{"Application", "Home", "free_bonus_count"});
        }
        return getBonusCount() >= freeBonusCount;
    }

    public boolean isRetentionRemoved() {
        if (retentionRemoved == null) {
            // Any non-zero config value turns the switch on, and the default of 0 leaves it off.
            retentionRemoved = ConfigReader.getInt(0, new String[]{"Application", "Home", "retention_removed"}) != 0;
        }
        return retentionRemoved;
    }

    public boolean shouldSelectSecondTag() {
        if (secondTagSelected == null) {
            secondTagSelected = ConfigReader.getInt(0, new String[]{"Application", "Home", "select_second_tag"}) != 0;
        }
        return secondTagSelected;
    }

    public void flush() {
        freeBonusCount = null;
        retentionRemoved = null;
        secondTagSelected = null;
    }
}
