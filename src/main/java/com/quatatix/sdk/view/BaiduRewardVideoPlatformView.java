/*
 * Lets Flutter start a Baidu rewarded video by creating a 1×1 PlatformView. The constructor
 * enqueues one load-and-show job with BaiduRewardVideoController, using the invite code as user
 * id, and forwards shown, reward and finished events to Flutter on the reward callback channel
 * with this view's place id. dispose only suppresses the shown event; reward and finish are still
 * sent.
 */
package com.quatatix.sdk.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatatix.sdk.control.BaiduRewardVideoController;
import com.zennerel.bridge.AdFlutterChannelInvoker;
import com.zennerel.config.AppAdConfig;
import com.zennerel.config.InviteCodeHelper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频：创建时排队，经 {@link BaiduRewardVideoController} 加载并展示。
 */
public final class BaiduRewardVideoPlatformView implements PlatformView {

    private final FrameLayout rootView;
    private boolean disposed;

    public BaiduRewardVideoPlatformView(
            @NonNull Activity activity,
            @Nullable Map<String, Object> creationParams,
            @NonNull BinaryMessenger messenger
    ) {
        final String placeId = BaiduAdCreationParams.placeId(
                creationParams, AppAdConfig.rewardCodeId(activity));
        rootView = new FrameLayout(activity);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        BaiduRewardVideoController.enqueueLoadShow(activity, placeId,
                InviteCodeHelper.getInviteCode(activity), null,
                new BaiduRewardVideoController.RewardFlowListener() {
                    @Override
                    public void onAdShown(String adStatsId) {
                        if (!disposed) {
                            AdFlutterChannelInvoker.rewardShown(messenger, placeId, adStatsId);
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean verify, @Nullable Map<String, Object> extras) {
                        Map<String, Object> extra = new HashMap<>();
                        if (extras != null) {
                            extra.putAll(extras);
                        }
                        extra.put("rewardType", "reward");
                        AdFlutterChannelInvoker.rewardVerify(messenger, placeId, verify, extra);
                    }

                    @Override
                    public void onFlowFinished(String reason) {
                        // A normal close arrives as null and is reported as "closed".
                        AdFlutterChannelInvoker.rewardFinished(
                                messenger, placeId, reason == null ? "closed" : reason, null);
                    }
                });
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        disposed = true;
    }
}
