/*
 * Shows a GDT unified banner inside a Flutter platform view. The constructor sizes the root
 * container, using a fixed height from the creation params or wrap content, and waits for SDK
 * readiness. attachAndLoad then destroys any earlier banner, adds a new one centered horizontally
 * and sized at a 6.4 width-to-height ratio, sets a 30-second refresh and loads it. Exposure
 * records ad stats, and the other listener callbacks only log or do nothing. dispose destroys the
 * banner and empties the container.
 */
package com.velvolor.sdk.view;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvolor.sdk.config.GdtAdSdkManager;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.config.AppAdConfig;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * 广点通横幅广告 Android 端实现（{@link UnifiedBannerView}）。
 * <p>
 * 广告位配置统一走 {@link AppAdConfig#bannerCodeId(android.content.Context)}。
 * <p>
 * 横幅宽高比固定为 640:100 = 6.4，每 30 秒自动刷新。
 */
public final class GdtUnifiedBannerPlatformView implements PlatformView, UnifiedBannerADListener {

    private static final String TAG = "GdtUnifiedBannerPV";

    private static final float DEFAULT_WIDTH_TO_HEIGHT = 640f / 100f;

    private final FrameLayout rootView;
    private final Activity activity;
    private final String posId;
    private UnifiedBannerView bannerView;
    private boolean disposed;

    public GdtUnifiedBannerPlatformView(Activity activity,
                                        Map<String, Object> creationParams) {
        this.activity = activity;
        this.posId = GdtCreationParams.posId(creationParams, AppAdConfig.bannerCodeId(activity));

        // A value of zero or less means no fixed height, so the root wraps its content.
        final int fixedH = GdtCreationParams.fixedHeightPx(activity, creationParams);
        rootView = new FrameLayout(activity);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fixedH > 0 ? fixedH : ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.setPadding(0, 0, 0, 0);
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);

        // If the SDK is not ready, the failure is only logged and the container stays empty.
        GdtAdSdkManager.ensureReady(activity, new GdtAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                attachAndLoad(fixedH);
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "GDT SDK 未就绪,无法加载 Banner posId=" + posId);
            }
        });
    }

    private void attachAndLoad(int fixedH) {
        // The ready callback can arrive after dispose or while the activity is finishing; in those
        // cases no banner is created.
        if (disposed || activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(posId)) {
            Log.w(TAG, "广告位为空,跳过 Banner");
            return;
        }
        // Destroys any previous banner first so the container holds only one; errors from destroy
        // are ignored.
        if (bannerView != null) {
            try {
                bannerView.destroy();
            } catch (Throwable ignored) {
            }
            bannerView = null;
        }
        rootView.removeAllViews();

        bannerView = new UnifiedBannerView(activity, posId, this);
        FrameLayout.LayoutParams lp = layoutParamsForBanner(fixedH);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        rootView.addView(bannerView, lp);
        bannerView.setRefresh(30);
        bannerView.loadAD();
    }

    /**
     * 横幅尺寸：有 fixedH 时强宽度 {@code round(fixedH*ratio)}；
     * 否则用屏幕宽 / ratio 自适应高度。
     */
    private FrameLayout.LayoutParams layoutParamsForBanner(int fixedH) {
        // With a fixed height, the width follows the ratio. Without one, the banner takes the
        // screen width and the height follows the ratio.
        if (fixedH > 0) {
            int w = Math.round(fixedH * DEFAULT_WIDTH_TO_HEIGHT);
            return new FrameLayout.LayoutParams(w, fixedH);
        }
        Point p = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(p);
        int w = p.x;
        int h = Math.round(w / DEFAULT_WIDTH_TO_HEIGHT);
        return new FrameLayout.LayoutParams(w, h);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // Set before the banner is destroyed so that a late attachAndLoad returns early.
        disposed = true;
        if (bannerView != null) {
            try {
                bannerView.destroy();
            } catch (Throwable t) {
                Log.w(TAG, "destroy banner", t);
            }
            bannerView = null;
        }
        rootView.removeAllViews();
    }

    @Override
    public void onADReceive() {
        Log.d(TAG, "onADReceive posId=" + posId);
    }

    @Override
    public void onADExposure() {
        // Records the eCPM and stats ids of the live banner; once it has been cleared, the record
        // has null eCPM and ids.
        if (bannerView != null) {
            AdStatsRecorder.record(
                    "banner",
                    Double.valueOf(bannerView.getECPM()),
                    posId,
                    AdStatsIds.fromGdtExtra(bannerView.getExtraInfo()));
        } else {
            AdStatsRecorder.record("banner", null, posId, null);
        }
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADLeftApplication() {
    }

    @Override
    public void onADClosed() {
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.d(TAG, "onNoAD code=" + adError.getErrorCode() + " msg=" + adError.getErrorMsg());
    }

}
