/*
 * Supplies the Flutter platform view for banner ads, registered under VIEW_TYPE. At construction
 * it picks one concrete PlatformView and then forwards getView and dispose to it. Factory keeps
 * the host Activity, decodes creation arguments with StandardMessageCodec and
 * CreationParamsParser, and builds a new instance on each create call. AdSdkManager is read on
 * every construction, so a change to the banner switch or the channel affects only views created
 * after it.
 */
package com.zennerel.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selrevan.sdk.view.CsjPangleBannerPlatformViewFactory;
import com.velvolor.sdk.view.GdtUnifiedBannerPlatformView;
import com.zennerel.config.AdSdkManager;
import com.zennerel.config.AppAdConfig;
import com.quatatix.sdk.view.BaiduExpressFeedPlatformView;
import com.umeng.sdk.view.UmPangleBannerPlatformView;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * 横幅广告外观：按当前渠道将创建委托给对应渠道的实现，未启用时使用空视图。
 */
public final class BannerPlatformView implements PlatformView {

    public static final String VIEW_TYPE = "pangle_banner_view";

    /**
     * Fixed for the view's lifetime; every path through the constructor assigns it exactly once
     * before returning.
     */
    private final PlatformView delegate;

    BannerPlatformView(Activity host, Context context, Map<String, Object> creationParams) {
        // A disabled banner gets an EmptyMergeAdPlatformView, built from the Flutter context
        // rather than from host.
        if (!AdSdkManager.isBannerEnabled(host)) {
            delegate = new EmptyMergeAdPlatformView(context);
            return;
        }
        int channel = AdSdkManager.getAdChannel(host);
        if (channel == 1) {
            delegate = new CsjPangleBannerPlatformViewFactory()
                    .create(context, 0, creationParams);
            return;
        }
        if (channel == 2) {
            delegate = new GdtUnifiedBannerPlatformView(host, creationParams);
            return;
        }
        if (channel == 3) {
            // Unlike the feed path for channel 3, this passes AppAdConfig.bannerCodeId as an extra
            // argument.
            delegate = new BaiduExpressFeedPlatformView(host, creationParams, AppAdConfig.bannerCodeId(host));
            return;
        }
        // Any channel other than 1, 2 or 3, including 0 or negative values, falls through to
        // UmPangleBannerPlatformView.
        delegate = new UmPangleBannerPlatformView(host, creationParams);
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
            return new BannerPlatformView(host, context, CreationParamsParser.parse(args));
        }
    }
}
