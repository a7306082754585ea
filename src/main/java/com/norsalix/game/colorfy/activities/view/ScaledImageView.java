/*
 * Image view base that can drop stale image results. A caller takes a number from nextSequence
 * before starting a load and passes it back with the drawable. setImageIfCurrent applies the
 * drawable only if no newer number was issued in the meantime. ScreenUtils.prepare is called on
 * construction and before each draw.
 */
package com.norsalix.game.colorfy.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norsalix.game.colorfy.util.ScreenUtils;

public class ScaledImageView extends AppCompatImageView {
    private long sequence = 0L;
    public long pendingSequence = 0L;

    public ScaledImageView(Context context) {
        super(context);
        ScreenUtils.prepare();
    }

    public ScaledImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        ScreenUtils.prepare();
    }

    public ScaledImageView(Context context, AttributeSet attributeSet, int n2) {
        super(context, attributeSet, n2);
        ScreenUtils.prepare();
    }

    public final long nextSequence() {
        return ++sequence;
    }

    /**
     * For example, with loads tagged 1 and 2 started in turn, the result for 1 returns false and
     * is dropped, and only the result for 2 is shown.
     */
    public final boolean setImageIfCurrent(Drawable drawable, long sequence) {
        if (sequence != this.sequence) {
            return false;
        }
        super.setImageDrawable(drawable);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ScreenUtils.prepare();
        super.onDraw(canvas);
    }
}
