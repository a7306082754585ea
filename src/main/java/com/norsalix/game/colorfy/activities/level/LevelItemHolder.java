/*
 * Caches a level row's title and new-level badge text views, looked up once in the constructor,
 * together with the level item the row holds.
 */
package com.norsalix.game.colorfy.activities.level;

import android.view.View;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;

public final class LevelItemHolder {
    private View view;
    TextView title;
    TextView newLevelBadge;

    LevelItem item;

    public LevelItemHolder(View view) {
        this.view = view;
        this.title = (TextView) this.view.findViewById(R.id.tv);
        this.newLevelBadge = (TextView) this.view.findViewById(R.id.level_new);
    }
}
