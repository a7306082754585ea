/*
 * A LinearLayout that is its own View.OnClickListener and keeps one ClickListener given through
 * setClick; onClick reads the clicked view's id and does nothing more.
 */
package com.norsalix.game.colorfy.activities.level;

import android.view.View;
import android.widget.LinearLayout;

public final class ClickableLinearLayout extends LinearLayout implements View.OnClickListener {
    /**
     * Replaced on each setClick call.
     */
    private ClickableLinearLayout.ClickListener clickListener;

    public final void onClick(View v) {
        v.getId();
    }

    public final void setClick(ClickableLinearLayout.ClickListener listener) {
        this.clickListener = listener;
    }

    protected ClickableLinearLayout() {
        super(null);
    }

    public interface ClickListener {
    }
}
