/*
 * Lets native code start a Baidu interstitial or rewarded video outside a platform view, queued
 * through the Baidu controllers with the slot ids saved in AppAdConfig.
 */
package com.zennerel.config;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.quatatix.sdk.control.BaiduInterstitialController;
import com.quatatix.sdk.control.BaiduRewardVideoController;

/**
 * 百度渠道（3）由原生侧直接展示插屏 / 激励视频。
 */
public final class BaiduMergeAdControls {

    private BaiduMergeAdControls() {
    }

    public static void showInterstitial(Activity activity) {
        BaiduInterstitialController.enqueueLoadShow(
                activity, AppAdConfig.interstitialCodeId(activity), null);
    }

    /** userId, extraInfo and listener may all be null. */
    public static void showRewardVideo(
            Activity activity,
            @Nullable String userId,
            @Nullable String extraInfo,
            @Nullable BaiduRewardVideoController.RewardFlowListener listener
    ) {
        BaiduRewardVideoController.enqueueLoadShow(
                activity, AppAdConfig.rewardCodeId(activity), userId, extraInfo, listener);
    }
}
