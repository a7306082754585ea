/*
 * Recolors a Lottie pen animation whose JSON text is read from a raw resource when the view is
 * constructed. setColor writes the chosen color's channels into placeholder tokens in that text
 * and turns black to white for light colors. It then loads the result and hides the view.
 * getAnimDuration reports the longest duration seen from an animation loaded before a setColor
 * call.
 */
package com.norsalix.game.colorfy.activities.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.art.color.number.coloring.book.cn.R;
import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.painting.view.PaintColorView;

public class PenAnimationView extends LottieAnimationView {
    /**
     * The template text is never modified, so every setColor starts from the placeholders rather
     * than from a previous color.
     */
    private String animationJson;
    private long animDuration;
    public boolean colorApplied;
    public static int instanceCount;

    public PenAnimationView(Context context) {
        super(context);
        loadAnimationJson(context);
    }

    public PenAnimationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAnimationJson(context);
    }

    public PenAnimationView(Context context, AttributeSet attributeSet, int n2) {
        super(context, attributeSet, n2);
        loadAnimationJson(context);
    }

    private void loadAnimationJson(Context context) {
        animationJson = FileUtils.readRawResourceText(context, R.raw.anim_pen_complete);
    }

    public long getAnimDuration() {
        return animDuration;
    }

    public void setColor(int n2) {
        // getDuration still reflects the animation loaded before this call (zero when none is
        // loaded yet), so animDuration ends up as the largest earlier duration.
        if (animDuration < getDuration()) {
            animDuration = getDuration();
        }
        // Each channel is scaled to 0–1, e.g. red 255 becomes "1.0" and green 128 becomes
        // "0.5019608". replaceAll treats the tokens as regular expressions, which matches
        // literally here because they contain no metacharacters.
        String s = animationJson.replaceAll("colorRed", String.valueOf((float) Color.red(n2) / 255.0f)).replaceAll("colorGreen", String.valueOf((float) Color.green(n2) / 255.0f)).replaceAll("colorBlue", String.valueOf((float) Color.blue(n2) / 255.0f));
        if (PaintColorView.isLightColor(n2)) {
            // Lottie stores colors as RGBA arrays in 0–1, so opaque black becomes opaque white and
            // stays visible against a light color.
            s = s.replaceAll("0,0,0,1", "1,1,1,1");
        }
        setAnimationFromJson(s);
        // Hidden until the animation end listener shows it again.
        setVisibility(INVISIBLE);
    }


}
