/*
 * Supplies the Flutter platform view for rewarded video, registered under VIEW_TYPE. At
 * construction it selects one concrete PlatformView from AdSdkManager's reward switch and channel
 * number, then forwards getView and dispose to it. The Factory captures the host Activity and
 * BinaryMessenger once and passes them to every view it creates, along with arguments normalized
 * by CreationParamsParser.
 */
package com.zennerel.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velvolor.sdk.view.GdtRewardVideoPlatformView;
import com.zennerel.config.AdSdkManager;
import com.quatatix.sdk.view.BaiduRewardVideoPlatformView;
import com.umeng.sdk.view.UmPangleRewardPlatformView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * 激励视频外观：按当前渠道委托给百度、广点通或默认实现；穿山甲渠道及未启用时使用空视图。
 */
public final class RewardPlatformView implements PlatformView {

    public static final String VIEW_TYPE = "merge_pangle_reward";

    private final PlatformView delegate;

    RewardPlatformView(Activity host, Context context, Map<String, Object> creationParams, BinaryMessenger messenger) {
        if (!AdSdkManager.isRewardEnabled(host)) {
            delegate = new EmptyMergeAdPlatformView(context);
            return;
        }
        int channel = AdSdkManager.getAdChannel(host);
        // Channel 1 has no rewarded implementation here, so it gets the same
        // EmptyMergeAdPlatformView as a disabled reward switch.
        if (channel == 1) {
            delegate = new EmptyMergeAdPlatformView(context);
            return;
        }
        // Channel 3 is tested before channel 2; because the values are distinct, this order does
        // not change which branch is taken.
        if (channel == 3) {
            delegate = new BaiduRewardVideoPlatformView(host, creationParams, messenger);
            return;
        }
        if (channel == 2) {
            delegate = new GdtRewardVideoPlatformView(host, creationParams, messenger);
            return;
        }
        // Any other channel, such as 0 or 4, uses UmPangleRewardPlatformView.
        delegate = new UmPangleRewardPlatformView(host, creationParams, messenger);
    }

    @Override
    public View getView() {
        return delegate.getView();
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }

    public static final class Factory extends PlatformViewFactory {
        private final Activity host;
        private final BinaryMessenger messenger;

        public Factory(Activity host, BinaryMessenger messenger) {
            super(StandardMessageCodec.INSTANCE);
            this.host = host;
            this.messenger = messenger;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            return new RewardPlatformView(host, context, CreationParamsParser.parse(args), messenger);
        }
    }
}
