/*
 * Draws a row of animated stars that the user taps once to rate. The constructor inflates the row
 * container and creates the stars, scaled to the screen. A tap plays the click animation on every
 * star up to the tapped one, one after another on the main looper, and then reports the count to
 * the SizeChangeListener. Only the first tap counts, because ratingInProgress is never cleared.
 */
package com.norsalix.game.colorfy.rate.stars;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.art.color.number.coloring.book.cn.R;
import com.talsaria.util.WeakHandler;
import com.norsalix.game.colorfy.f.listener.SizeChangeListener;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public final class RateStarsView extends FrameLayout implements View.OnClickListener, RateView {
    private boolean ratingInProgress;
    /**
     * initStars multiplies starSize in place, so a second call would scale it twice.
     */
    private int starCount = 5;
    private float starSize = 38f;
    private SizeChangeListener rateListener;
    private LinearLayout starContainer;
    private List<LottieAnimationView> starViews = new ArrayList<>();
    private WeakHandler handler;

    public RateStarsView(Context context) {
        super(context);
        handler = new WeakHandler(Looper.getMainLooper());
        starContainer = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.cg_evaluation_default_rate, this)
                .findViewById(R.id.star_container);
        initStars();
    }

    private void initStars() {
        boolean largeScreen = ScreenUtils.isTablet();
        float screenWidth = ScreenUtils.getScreenWidth();
        // The size is 38 scaled by screen width over a base of 250, or 512 on tablets. A 1080 px
        // phone gets 38 * 1080 / 250 = 164 px, and a 1536 px tablet gets 38 * 1536 / 512 = 114 px;
        // every star shares these params with weight 1.
        float baseWidth = largeScreen ? 512f : 250f;
        starSize *= screenWidth / baseWidth;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) starSize, (int) starSize, 1);
        for (int i = 0; i < starCount; i++) {
            LottieAnimationView star = new LottieAnimationView(getContext());
            star.setScale(1.0f);
            starViews.add(star);
            star.setOnClickListener(this);
            if (i == starCount - 1) {
                // the last star keeps looping a hint animation until a star is tapped
                star.setAnimation(R.raw.anim_star_tip);
                star.setRepeatMode(1);
                star.setRepeatCount(-1);
                star.playAnimation();
            } else {
                star.setAnimation(R.raw.anim_star_click);
                star.setFrame(0);
            }
            starContainer.addView(star, params);
        }
    }

    /**
     * Plays star from, then posts the next index 40 ms later. Once past to, it waits 500 ms and
     * reports to + 1 stars out of the list size. Tapping the third star plays stars at 0, 40 and
     * 80 ms and calls onSizeChanged(3, 5) at about 620 ms.
     */
    private void animateStars(final int from, final int to) {
        if (from <= to) {
            LottieAnimationView star = starViews.get(from);
            star.playAnimation();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateStars(from + 1, to);
                }
            }, 40);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rateListener != null) {
                        int max = starViews.size();
                        rateListener.onSizeChanged(to + 1, max);
                    }
                }
            }, 500);
        }
    }

    @Override
    public final void onClick(View v) {
        if (!starViews.contains(v) || ratingInProgress) {
            return;
        }
        ratingInProgress = true;
        int max = starViews.size();
        int index = starViews.indexOf(v);
        // The last star loops the hint animation, so it is switched to the click animation at
        // frame 0 with no repeat before animateStars plays it.
        if (index == max - 1) {
            LottieAnimationView star = (LottieAnimationView) v;
            star.cancelAnimation();
            star.setAnimation(R.raw.anim_star_click);
            star.setFrame(0);
            star.setRepeatCount(0);
        }
        animateStars(0, index);
    }

    @Override
    public final void setRateListener(SizeChangeListener listener) {
        this.rateListener = listener;
    }
}
