/*
 * Hosts one Baidu express feed ad inside a Flutter PlatformView: a FrameLayout that starts with a
 * centered spinner. The constructor reads the place id, fixed height and instance id, then waits
 * for SDK readiness before startLoadFeed requests ads. The first response is bound and rendered,
 * and any extras are destroyed. On a successful render the ad view is attached and its height sent
 * through FeedHeightReporter. Failures, no fill, an empty place id and ad close report the view as
 * gone instead. The disposed flag is checked in the UI-thread steps so late SDK callbacks after
 * dispose leave the view alone.
 */
package com.quatatix.sdk.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.bridge.FeedHeightReporter;
import com.zennerel.config.AppAdConfig;
import com.zennerel.view.AdViewMeasurer;
import com.quatatix.sdk.config.BaiduAdSdkManager;

import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

/**
 * Feed / Banner（百度 Express 信息流）。拉起/渲染前等待 SDK。
 */
public final class BaiduExpressFeedPlatformView implements PlatformView {

    private static final String TAG = "BaiduExpressFeedPV";
    /**
     * Compared against the response's getStyleType(). A matching ad is narrowed to 75% of screen
     * width and centered horizontally.
     */
    private static final int VERTICAL_VIDEO_STYLE = 41;

    private final Activity activity;
    private final FrameLayout rootView;
    private final ProgressBar loadingView;
    private final String placeId;
    private final String adStatsType;
    /**
     * Zero or less means no fixed height: the root and the ad content both wrap their content.
     */
    private final int fixedContainerHeightPx;
    /**
     * Key used for every height or gone report sent to FeedHeightReporter.
     */
    private final String instanceId;

    private BaiduNativeManager nativeManager;
    /**
     * The only response kept alive. destroyBound releases it before a reload and on dispose or
     * close.
     */
    private ExpressResponse boundResponse;
    private boolean disposed;

    public BaiduExpressFeedPlatformView(
            @NonNull Activity activity,
            @Nullable Map<String, Object> creationParams
    ) {
        // Without an explicit default, the feed code id is used, so the stats type becomes "feed"
        // unless the feed and banner ids are equal.
        this(activity, creationParams, AppAdConfig.feedCodeId(activity));
    }

    public BaiduExpressFeedPlatformView(
            @NonNull Activity activity,
            @Nullable Map<String, Object> creationParams,
            @NonNull String defaultCodeId
    ) {
        this.activity = activity;
        placeId = BaiduAdCreationParams.placeId(creationParams, defaultCodeId);
        // The stats type depends on the default code id, not on the resolved placeId. A view
        // created with the banner code id as default is counted as "banner" even if creationParams
        // supply a different place id.
        adStatsType = TextUtils.equals(defaultCodeId, AppAdConfig.bannerCodeId(activity))
                ? "banner"
                : "feed";

        fixedContainerHeightPx = BaiduAdCreationParams.fixedHeightPx(activity, creationParams);
        instanceId = FeedHeightReporter.readInstanceId(creationParams);
        rootView = new FrameLayout(activity);
        // A positive fixedContainerHeightPx fixes the root's height in px; otherwise the root wraps
        // its content.
        final int rootHeightPx =
                fixedContainerHeightPx <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : fixedContainerHeightPx;
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                rootHeightPx
        ));
        // Clipping keeps ad content from drawing outside the root when a fixed height is smaller
        // than the ad.
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);
        loadingView = new ProgressBar(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;
        // The spinner stays the root's first child. destroyBound skips it, so it can be shown
        // again for the next load.
        rootView.addView(loadingView, lp);

        BaiduAdSdkManager.ensureReady(activity, new BaiduAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                activity.runOnUiThread(BaiduExpressFeedPlatformView.this::startLoadFeed);
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "SDK 未就绪,信息流跳过");
                // If the SDK never becomes ready, the spinner is hidden and the slot is reported
                // gone on the UI thread.
                activity.runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                });
            }
        });
    }

    private void startLoadFeed() {
        // If the view was disposed or the activity died before the SDK was ready, the load is
        // skipped and nothing is reported.
        if (disposed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (TextUtils.isEmpty(placeId)) {
            loadingView.setVisibility(View.GONE);
            FeedHeightReporter.reportGone(instanceId);
            return;
        }
        // Any earlier response and its views are cleared before the new request, so only one ad is
        // ever bound.
        destroyBound();
        loadingView.setVisibility(View.VISIBLE);
        nativeManager = new BaiduNativeManager(activity.getApplicationContext(), placeId);
        RequestParameters requestParameters = new RequestParameters.Builder().build();
        nativeManager.loadExpressAd(requestParameters, new BaiduNativeManager.ExpressAdListener() {
            @Override
            public void onNativeLoad(final List<ExpressResponse> ads) {
                activity.runOnUiThread(() -> {
                    // Disposal during loading also lands here, destroying the responses and
                    // reporting gone instead of binding.
                    if (disposed || ads == null || ads.isEmpty()) {
                        for (int i = 0; ads != null && i < ads.size(); i++) {
                            try {
                                ads.get(i).destroy();
                            } catch (Throwable ignored) {
                            }
                        }
                        loadingView.setVisibility(View.GONE);
                        FeedHeightReporter.reportGone(instanceId);
                        return;
                    }
                    // Only the first response is bound; every other response is destroyed.
                    for (int i = 1; i < ads.size(); i++) {
                        try {
                            ads.get(i).destroy();
                        } catch (Throwable ignored) {
                        }
                    }
                    bindOneResponse(ads.get(0));
                });
            }

            @Override
            public void onNativeFail(int code, String reason, ExpressResponse ad) {
                Log.d(TAG, "onNativeFail " + code + " " + reason);
                activity.runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                });
            }

            @Override
            public void onNoAd(int code, String reason, ExpressResponse ad) {
                Log.d(TAG, "onNoAd " + code + " " + reason);
                activity.runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                });
            }

            @Override
            public void onLpClosed() {
            }

            @Override
            public void onVideoDownloadFailed() {
            }

            @Override
            public void onVideoDownloadSuccess() {
            }
        });
    }

    /**
     * Runs on the UI thread. If the view was disposed meanwhile, the response is destroyed at
     * once. Otherwise it is stored as boundResponse before render() so later cleanup can release
     * it.
     */
    private void bindOneResponse(@NonNull final ExpressResponse ad) {
        if (disposed) {
            try {
                ad.destroy();
            } catch (Throwable ignored) {
            }
            return;
        }
        boundResponse = ad;
        ad.bindInteractionActivity(activity);
        ad.setInteractionListener(new ExpressResponse.ExpressInteractionListener() {
            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdUnionClick() {
            }

            @Override
            public void onAdExposed() {
                // Each exposure is recorded under the banner or feed type and the place id,
                // together with the stats id read from this response.
                AdStatsRecorder.record(
                        adStatsType,
                        null,
                        placeId,
                        AdStatsIds.fromBaiduAdDataForKey(ad)
                );
            }

            @Override
            public void onAdRenderSuccess(View view, float width, float height) {
                activity.runOnUiThread(() -> {
                    if (disposed) {
                        return;
                    }
                    // The view attached is the response's getExpressAdView(), not the view passed
                    // to this callback. A null view is treated as a failure.
                    View expressAdView = ad.getExpressAdView();
                    if (expressAdView == null) {
                        loadingView.setVisibility(View.GONE);
                        FeedHeightReporter.reportGone(instanceId);
                        return;
                    }
                    // The ad view is detached from any existing parent first, because Android
                    // throws when a view that already has a parent is added.
                    ViewParent vp = expressAdView.getParent();
                    if (vp instanceof ViewGroup) {
                        ((ViewGroup) vp).removeView(expressAdView);
                    }
                    // With a fixed root height the content fills it. Otherwise the content wraps
                    // and decides the root's height.
                    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            fixedContainerHeightPx > 0
                                    ? ViewGroup.LayoutParams.MATCH_PARENT
                                    : ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    if (ad.getStyleType() == VERTICAL_VIDEO_STYLE) {
                        int centerWidth = (int) (
                                activity.getResources().getDisplayMetrics().widthPixels * 0.75f
                        );
                        contentParams.width = centerWidth;
                        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    rootView.addView(expressAdView, contentParams);
                    loadingView.setVisibility(View.GONE);
                    reportHeight();
                });
            }

            @Override
            public void onAdRenderFail(View view, String reason, int code) {
                Log.w(TAG, "onAdRenderFail " + reason + " " + code);
                activity.runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                });
            }
        });
        // After close, destroyBound keeps the spinner, so removeAllViews plus re-adding the hidden
        // spinner leaves the spinner as the root's only child.
        ad.setAdCloseListener(express -> activity.runOnUiThread(() -> {
            FeedHeightReporter.reportGone(instanceId);
            destroyBound();
            rootView.removeAllViews();
            rootView.addView(loadingView);
            loadingView.setVisibility(View.GONE);
        }));
        // render() leads to either onAdRenderSuccess or onAdRenderFail on the listener set above.
        ad.render();
    }

    private void destroyBound() {
        if (boundResponse != null) {
            try {
                boundResponse.destroy();
            } catch (Throwable t) {
                Log.w(TAG, "destroy feed", t);
            }
            boundResponse = null;
        }
        nativeManager = null;
        // Children are walked from last to first, so removeViewAt does not shift the indexes still
        // to be visited.
        for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
            if (rootView.getChildAt(i) == loadingView) {
                continue;
            }
            rootView.removeViewAt(i);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // disposed is set at once on the calling thread, so callbacks already posted see it. The
        // view cleanup itself is posted to the UI thread.
        disposed = true;
        activity.runOnUiThread(() -> {
            destroyBound();
            rootView.removeAllViews();
        });
    }

    /**
     * Height is measured twice: once now, and again in a posted runnable that runs after the view
     * has had a chance to lay out the newly added ad. The second value replaces the first if the
     * size changed.
     */
    private void reportHeight() {
        if (disposed) {
            return;
        }
        FeedHeightReporter.reportHeight(
                instanceId,
                AdViewMeasurer.measureContentHeightDp(activity, rootView)
        );
        rootView.post(() -> {
            if (disposed) {
                return;
            }
            FeedHeightReporter.reportHeight(
                    instanceId,
                    AdViewMeasurer.measureContentHeightDp(activity, rootView)
            );
        });
    }
}
