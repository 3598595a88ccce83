/*
 * Supplies the Flutter platform view for feed ads, registered under VIEW_TYPE. At construction it
 * chooses one concrete PlatformView from AdSdkManager's feed switch and channel number, then
 * forwards getView and dispose to it. The nested Factory holds the host Activity and decodes
 * arguments with StandardMessageCodec and CreationParamsParser. It creates a fresh instance on
 * each call, so later config changes only affect new views.
 */
package com.zennerel.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selrevan.sdk.view.CsjPangleFreePlatformView;
import com.velvolor.sdk.view.GdtNativeExpressFeedPlatformView;
import com.zennerel.config.AdSdkManager;
import com.quatatix.sdk.view.BaiduExpressFeedPlatformView;
import com.umeng.sdk.view.UmPangleFeedPlatformView;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * 信息流外观：按当前渠道将创建委托给对应渠道的实现，未启用时使用空视图。
 */
public final class FeedPlatformView implements PlatformView {

    public static final String VIEW_TYPE = "merge_pangle_feed";

    private final PlatformView delegate;

    FeedPlatformView(Activity host, Context context, Map<String, Object> creationParams) {
        // A disabled feed returns before the channel is read, yielding EmptyMergeAdPlatformView.
        if (!AdSdkManager.isFeedEnabled(host)) {
            delegate = new EmptyMergeAdPlatformView(context);
            return;
        }
        int channel = AdSdkManager.getAdChannel(host);
        if (channel == 1) {
            delegate = new CsjPangleFreePlatformView(host, creationParams);
            return;
        }
        if (channel == 2) {
            delegate = new GdtNativeExpressFeedPlatformView(host, creationParams);
            return;
        }
        if (channel == 3) {
            // Channel 3 uses BaiduExpressFeedPlatformView, the same class as the banner path, but
            // here without a code id argument.
            delegate = new BaiduExpressFeedPlatformView(host, creationParams);
            return;
        }
        // Channels other than 1, 2 and 3 default to UmPangleFeedPlatformView.
        delegate = new UmPangleFeedPlatformView(host, creationParams);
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

        public Factory(Activity host) {
            super(StandardMessageCodec.INSTANCE);
            this.host = host;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            return new FeedPlatformView(host, context, CreationParamsParser.parse(args));
        }
    }
}
