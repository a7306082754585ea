/*
 * Holds the views of the new-picture mark and refreshes them from the bonus count in AppConfig.
 */
package com.norsalix.game.colorfy.activities.categoryMain.holder;

import android.view.View;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.model.AppConfig;

/**
 * The bonus tag's mark of new pictures: the count of bonus pictures the user got, and a dot.
 */
public final class NewPicHolder {
    public int index;
    public TextView indexText;
    public View countBadge;

    public NewPicHolder(View view) {
        indexText = (TextView) view.findViewById(R.id.tag_new_count);
        countBadge = view.findViewById(R.id.tag_new_badge);
    }

    /**
     * Both views share one rule. For example, a count of 3 shows "3" and the dot, while 0 or less
     * hides both.
     */
    public void update() {
        int count = AppConfig.Instance.getBonusCount();
        indexText.setText(String.valueOf(count));
        indexText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        countBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
