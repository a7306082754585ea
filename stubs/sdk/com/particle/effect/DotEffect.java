/*
 * Each burst adds twelve bitmap dots to the container, moves them outward at evenly spaced angles
 * over 600 ms while they fade, then removes each one; the distance is the last initializer's speed
 * times 600, or zero when there is none.
 */
package com.particle.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.particle.effect.modifier.SpeedInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stands in for the particle-effect library the app names (com.particle.effect), which is not
 * published: a burst of dots flying out of a container in every direction and fading out.
 */
public final class DotEffect {
    private static final int DOTS = 12;
    private static final long DURATION = 600;

    public final List<SpeedInitializer> initializers = new ArrayList<>();
    public final float dpScale;
    private final Activity activity;
    private final Bitmap bitmap;
    private final Random random = new Random();

    public DotEffect(Activity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.dpScale = activity.getResources().getDisplayMetrics().density;
    }

    public void burst(final ViewGroup container, Interpolator interpolator) {
        for (int i = 0; i < DOTS; i++) {
            final ImageView dot = new ImageView(activity);
            dot.setImageBitmap(bitmap);
            container.addView(dot, new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
            float speed = 0;
            for (SpeedInitializer initializer : initializers) {
                speed = initializer.pick(random);
            }
            double angle = 2 * Math.PI * i / DOTS;
            float distance = speed * DURATION;
            dot.animate()
                    .translationX((float) (Math.cos(angle) * distance))
                    .translationY((float) (Math.sin(angle) * distance))
                    .alpha(0f)
                    .setDuration(DURATION)
                    .setInterpolator(interpolator)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.removeView(dot);
                        }
                    })
                    .start();
        }
    }
}
