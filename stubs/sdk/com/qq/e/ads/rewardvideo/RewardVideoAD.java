package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the GDT (Tencent) ad SDK class of this name, which is not served: only the members
 * the adapters call. Shows the placeholder full screen;
 * closing it after it was shown earns the reward.
 */
public class RewardVideoAD {
    private final Activity activity;
    private final String appId;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean shown;

    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onError(new AdError(-1, "empty app id or position id"));
                    return;
                }
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD() {
        shown = true;
        AdPlaceholder.show(activity, new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onADClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Every close grants completion and reward, however soon it comes, unlike the GDT
                // SDK, which rewards only once its viewing condition is met.
                listener.onVideoComplete();
                listener.onReward();
                listener.onADClose();
            }
        });
    }
}
