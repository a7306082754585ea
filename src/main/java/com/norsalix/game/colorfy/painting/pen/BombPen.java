/*
 * Bomb tool pen. A tap paints, through the painter's paintAt, every unpainted cell under the
 * pattern points that fall within the remotely configured radius of the tapped point. One bomb is
 * taken from the store only when at least one cell got painted, and the bound view is then told
 * the new count.
 */
package com.norsalix.game.colorfy.painting.pen;

import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.painting.ToolStats;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.TouchController;
import com.norsalix.game.colorfy.painting.tool.BombLoader;
import com.norsalix.game.colorfy.painting.tool.BombStore;

/**
 * The bomb: a tap paints every unpainted cell under the bomb pattern around the tapped point, of
 * whatever colour, and uses one bomb. The pattern (assets bomb/bomb_N.json) holds places on a
 * 15 x 15 grid, (dy + 7) * 15 + (dx + 7), one grid step being STEP picture units.
 */
public class BombPen extends Pen implements BombStore.BombCountListener {
    static final int GRID = 15;
    static final int STEP = 16;
    public BombStore store;
    private BombLoader loader;

    public BombPen() {
        penType = 1;
    }

    /**
     * The store's count changed (used here or granted by a reward): the bound view shows it.
     */
    @Override
    public void onBombCountChanged(int count) {
        countChanged(count);
    }

    @Override
    public PropKind getPropKind() {
        return PropKind.BOMB;
    }

    @Override
    public boolean onTap(TouchController controller, int x, int y) {
        // With no bombs left, the tap does nothing and the pen reports no change.
        if (BombStore.getTotalBombCount() <= 0) {
            return false;
        }
        if (loader == null) {
            loader = new BombLoader();
        }
        double radius = RemoteConfig.getBombRadius();
        boolean painted = false;
        for (int place : loader.bombIds) {
            // GRID / 2 is 7, so place 112 is the centre (0, 0) and place 0 is (-7, -7).
            int dx = place % GRID - GRID / 2;
            int dy = place / GRID - GRID / 2;
            // Compares squared lengths in grid steps: with radius 3, (2, 2) gives 8 and stays,
            // while (3, 1) gives 10 and is skipped.
            if (dx * dx + dy * dy > radius * radius) {
                continue;
            }
            // The |= goes on after the first hit, so every place of the pattern gets painted.
            painted |= controller.paintAt(x + dx * STEP, y + dy * STEP);
        }
        if (painted) {
            BombStore.addBombs(-1);
            ToolStats.logEvent("tooluse", "tool_use", ToolStats.getPropName(PropType.BOMB));
            countChanged(BombStore.getTotalBombCount());
        }
        return painted;
    }
}
