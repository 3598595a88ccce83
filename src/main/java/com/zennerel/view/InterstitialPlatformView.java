/*
 * Supplies the Flutter platform view for interstitial ads, registered under VIEW_TYPE. At
 * construction it chooses one concrete PlatformView from AdSdkManager's interstitial switch and
 * channel number, then forwards getView and dispose to it. Unlike the banner and feed classes,
 * each channel implementation also receives the BinaryMessenger. The Factory captures that
 * messenger once, together with the host Activity, and hands both to every view it creates.
 */
package com.zennerel.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selrevan.sdk.view.CsjInterstitialPlatformView;
import com.velvolor.sdk.view.GdtUnifiedInterstitialPlatformView;
import com.zennerel.config.AdSdkManager;
import com.quatatix.sdk.view.BaiduExpressInterstitialPlatformView;
import com.umeng.sdk.view.UmPangleInterstitialPlatformView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * 插屏广告外观：按当前渠道将创建委托给对应渠道的实现，未启用时使用空视图。
 */
public final class InterstitialPlatformView implements PlatformView {

    public static final String VIEW_TYPE = "merge_pangle_interstitial";

    private final PlatformView delegate;

    /**
     * Each enabled branch passes host, creationParams and messenger in the same order; only the
     * empty view takes the Flutter context instead.
     */
    InterstitialPlatformView(Activity host, Context context, Map<String, Object> creationParams, BinaryMessenger messenger) {
        if (!AdSdkManager.isInterstitialEnabled(host)) {
            delegate = new EmptyMergeAdPlatformView(context);
            return;
        }
        int channel = AdSdkManager.getAdChannel(host);
        if (channel == 1) {
            delegate = new CsjInterstitialPlatformView(host, creationParams, messenger);
            return;
        }
        if (channel == 2) {
            delegate = new GdtUnifiedInterstitialPlatformView(host, creationParams, messenger);
            return;
        }
        if (channel == 3) {
            delegate = new BaiduExpressInterstitialPlatformView(host, creationParams, messenger);
            return;
        }
        // Channel values outside 1 to 3 fall back to UmPangleInterstitialPlatformView.
        delegate = new UmPangleInterstitialPlatformView(host, creationParams, messenger);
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
        /**
         * Shared by all views this factory creates; the constructor stores it as given.
         */
        private final BinaryMessenger messenger;

        public Factory(Activity host, BinaryMessenger messenger) {
            super(StandardMessageCodec.INSTANCE);
            this.host = host;
            this.messenger = messenger;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            return new InterstitialPlatformView(host, context, CreationParamsParser.parse(args), messenger);
        }
    }
}
