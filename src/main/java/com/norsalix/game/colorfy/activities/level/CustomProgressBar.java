/*
 * Draws a horizontal progress bar with a centred "progress/max" label whose colour changes where
 * the fill passes under it. initView sets the bar drawable and a 12dp text paint. onDraw lets
 * ProgressBar draw the bar, draws the label in near-black, then lays a white copy on top that
 * covers only the filled width.
 */
package com.norsalix.game.colorfy.activities.level;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class CustomProgressBar extends ProgressBar {

    /**
     * Reused on every draw; onDraw changes its colour and xfermode, so it has to finish each draw
     * with the xfermode cleared.
     */
    private Paint textPaint;

    private PorterDuffXfermode xfermode;

    private Context context;

    public CustomProgressBar(Context context) {
        // Passing the horizontal style attribute here makes this constructor draw a bar rather
        // than a spinner.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initView();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        this.setIndeterminate(false);
        this.setIndeterminateDrawable(ContextCompat.getDrawable(context,
                android.R.drawable.progress_indeterminate_horizontal));
        this.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.exp_bg));
        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(ScreenUtils.dpToPx(context, 12.0F));
        textPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.gotham_book));
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    }

    /**
     * For progress 30 and max 100 this gives "30/100".
     */
    private String getText() {
        return getProgress() + "/" + getMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getText();
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textPaint.setColor(0xFF020202);
        // Subtracting the bounds' centre, not half the text width, centres the glyphs because the
        // bounds are measured from the baseline origin; centerY is negative, which pushes the
        // baseline below the middle.
        int x = getWidth() / 2 - bounds.centerX();
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, textPaint);
        // Redraw the text offscreen and keep only the part under the filled progress, in white
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        canvasTemp.drawText(text, x, y, textPaint);
        // SRC_IN keeps the rectangle only where text pixels already exist in the bitmap, so just
        // the filled part of the label turns white.
        textPaint.setXfermode(xfermode);
        textPaint.setColor(0xFFFFFFFF);
        // The fill width uses integer math with the multiplication first, e.g. 200 px at 30/100 is
        // 6000/100 = 60 px; dividing first would give 0.
        canvasTemp.drawRect(new RectF(0, 0, getWidth() * getProgress() / getMax(),
                getHeight()), textPaint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // Cleared so that the next frame's first drawText is not clipped by SRC_IN.
        textPaint.setXfermode(null);
        // The bitmap has already been drawn, so it is released every frame rather than left for
        // collection.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
