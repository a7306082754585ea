/*
 * Loading screen that spins an image, shows a tip from TipsManager in its loading text, and
 * reveals a back button and a tips view after configured delays. Every constructor funnels into
 * initView, which inflates the layout, wires the clicks and starts the rotation and the delayed
 * reveals. Back clicks go to the registered OnBackClickListener; clicks on the layout container
 * are taken but ignored.
 */
package com.norsalix.game.colorfy.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedTextView;
import com.talsaria.util.WeakHandler;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.model.TipsManager;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class LoadingView extends FrameLayout implements View.OnClickListener {

    private View      backView;
    private ImageView loadingImage;
    private TextView  tipsView;
    private LocalizedTextView loadingTextView;

    private OnBackClickListener backClickListener;
    private       WeakHandler   handler;

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_view, this);

        handler = new WeakHandler();

        backView = findViewById(R.id.back);
        // Giving the container a click listener makes it clickable, so taps on the loading screen
        // are consumed here instead of reaching views behind it.
        findViewById(R.id.layout).setOnClickListener(this);
        backView.setOnClickListener(this);

        loadingImage = findViewById(R.id.iv_loading);
        tipsView = findViewById(R.id.tv_tips);
        loadingTextView = findViewById(R.id.tv_loading_text);

        ScreenUtils.prepare();
        // One tip is picked per view, and nothing here changes it afterwards.
        loadingTextView.setText(TipsManager.getInstance().nextTip());

        startRotation();

        scheduleTips();
    }

    private void startRotation() {
        // One full turn every 10 seconds at constant speed, repeating without end.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(loadingImage, "rotation", 0f, 360f);
        rotation.setDuration(10000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatMode(ValueAnimator.RESTART);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.start();
    }

    private void scheduleTips() {
        int backDelay;
        int tipsDelay;

        // Both config values are read as seconds and converted to milliseconds; a value of 5 gives
        // a 5000 ms delay.
        backDelay = ConfigReader.getInt(12, new String[]{}) * 1000;
        tipsDelay = ConfigReader.getInt(10, new String[]{}) * 1000;

        // Each reveal is posted once and runs on its own schedule, so the back view and the tips
        // view appear independently of each other.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backView.setVisibility(VISIBLE);
            }
        }, backDelay);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipsView.setVisibility(VISIBLE);
            }
        }, tipsDelay);

    }

    @Override
    public void onClick(View v) {
        // Clicks on the container arrive here too and are dropped.
        if (v.getId() != R.id.back) {
            return;
        }
        // With no listener set, the back button does nothing.
        if (backClickListener != null) {
            backClickListener.onBackClick();
        }
    }

    public  void setOnBackClickListener(OnBackClickListener listener) {
        backClickListener = listener;
    }

    public interface OnBackClickListener {
        void onBackClick();
    }
}
