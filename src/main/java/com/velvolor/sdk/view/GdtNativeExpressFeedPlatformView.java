/*
 * Hosts one GDT native express feed ad inside a FrameLayout for a Flutter platform view and
 * reports the ad's height, or its absence, through FeedHeightReporter under the instance id from
 * the creation arguments. The constructor shows a centered spinner and waits on
 * GdtAdSdkManager.ensureReady; readiness leads to startLoadFeed, which requests one ad with this
 * object as listener. SDK callbacks then bind the first loaded view, render it, report its
 * measured height and record an exposure, while failure, closing or an empty result hide the
 * spinner and report the slot gone. View work is moved to the UI thread, and the disposed flag
 * stops late callbacks.
 */
package com.velvolor.sdk.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velvolor.sdk.config.GdtAdSdkManager;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.bridge.FeedHeightReporter;
import com.zennerel.config.AppAdConfig;
import com.zennerel.view.AdViewMeasurer;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

public final class GdtNativeExpressFeedPlatformView implements PlatformView,
        NativeExpressAD.NativeExpressADListener {

    private static final String TAG = "GdtNativeExpressFeedPV";

    private final Activity activity;
    private final String posId;
    /**
     * Positive when the creation arguments gave a height; 0 means the container wraps its content.
     */
    private final int fixedContainerHeightPx;
    private final String instanceId;
    private final FrameLayout rootView;

    private final ProgressBar loadingView;

    private NativeExpressAD nativeExpressAD;
    /**
     * The ad view currently attached to rootView; it is destroyed before another is bound and on
     * dispose, so at most one is held.
     */
    private NativeExpressADView boundAdView;
    /**
     * Set as soon as dispose is called, before its UI-thread cleanup runs, so callbacks arriving
     * in between skip their work.
     */
    private boolean disposed;

    public GdtNativeExpressFeedPlatformView(Activity activity, Map<String, Object> creationParams) {
        this.activity = activity;
        this.posId = GdtCreationParams.posId(creationParams, AppAdConfig.feedCodeId(activity));
        this.fixedContainerHeightPx = GdtCreationParams.fixedHeightPx(activity, creationParams);
        this.instanceId = FeedHeightReporter.readInstanceId(creationParams);

        rootView = new FrameLayout(activity);
        // With a fixed height the container is exactly that many pixels tall; without one it wraps
        // its child, so the ad's own height decides its size.
        ViewGroup.LayoutParams layoutParams = fixedContainerHeightPx > 0
                ? new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fixedContainerHeightPx)
                : new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(layoutParams);
        rootView.setPadding(0, 0, 0, 0);
        // Clipping keeps an ad taller than a fixed container from drawing outside it.
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);

        loadingView = new ProgressBar(activity);
        FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLp.gravity = Gravity.CENTER;
        rootView.addView(loadingView, loadingLp);

        // Both callbacks come through the main handler, where runOnUiThread runs the work
        // directly. On failure the slot is hidden rather than left spinning.
        GdtAdSdkManager.ensureReady(activity, new GdtAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                activity.runOnUiThread(() -> startLoadFeed());
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "GDT SDK 未就绪,信息流失败");
                activity.runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                });
            }
        });
    }

    /**
     * Covers a view disposed, or an Activity finishing, while the SDK was getting ready. An empty
     * slot id hides the slot instead of sending a request.
     */
    private void startLoadFeed() {
        if (disposed || activity.isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(posId)) {
            Log.w(TAG, "广告位为空,跳过信息流");
            loadingView.setVisibility(View.GONE);
            FeedHeightReporter.reportGone(instanceId);
            return;
        }

        // Clearing any earlier ad first keeps a reload from stacking two ad views in rootView.
        destroyBoundAdView();
        loadingView.setVisibility(View.VISIBLE);
        nativeExpressAD = null;

        // Full width with automatic height; loadAD(1) asks for a single ad, and the result arrives
        // in onADLoaded or onNoAD.
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        nativeExpressAD = new NativeExpressAD(activity, adSize, posId, this);
        nativeExpressAD.loadAD(1);
    }

    /**
     * Detaches before destroy and catches anything the SDK throws, so cleanup always ends with
     * boundAdView cleared.
     */
    private void destroyBoundAdView() {
        if (boundAdView == null) {
            return;
        }
        try {
            if (boundAdView.getParent() instanceof ViewGroup) {
                ((ViewGroup) boundAdView.getParent()).removeView(boundAdView);
            }
            boundAdView.destroy();
        } catch (Throwable throwable) {
            Log.w(TAG, "destroy feed ad view", throwable);
        }
        boundAdView = null;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // Flagged at once so in-flight callbacks bail out; the view teardown itself is done on the
        // UI thread.
        disposed = true;
        activity.runOnUiThread(() -> {
            destroyBoundAdView();
            nativeExpressAD = null;
            rootView.removeAllViews();
        });
    }

    /**
     * Measures twice: once now, and once after the next layout pass through post, since the
     * rendered ad may get its final size only after layout. Each pass re-checks disposed.
     */
    private void reportHeight() {
        if (disposed) {
            return;
        }
        FeedHeightReporter.reportHeight(instanceId, AdViewMeasurer.measureContentHeightDp(activity, rootView));
        rootView.post(() -> {
            if (disposed) {
                return;
            }
            FeedHeightReporter.reportHeight(instanceId, AdViewMeasurer.measureContentHeightDp(activity, rootView));
        });
    }

    @Override
    public void onNoAD(AdError error) {
        Log.d(TAG, "onNoAD code=" + error.getErrorCode() + " msg=" + error.getErrorMsg());
        activity.runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            FeedHeightReporter.reportGone(instanceId);
        });
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        if (disposed || adList == null || adList.isEmpty()) {
            activity.runOnUiThread(() -> {
                loadingView.setVisibility(View.GONE);
                FeedHeightReporter.reportGone(instanceId);
            });
            return;
        }
        NativeExpressADView feedView = adList.get(0);
        AdData adData = feedView.getBoundData();
        // 视频类型广告需设置媒体监听
        if (adData != null && adData.getAdPatternType() == 2) {
            feedView.setMediaListener(new NativeExpressMediaListener() {
                @Override
                public void onVideoInit(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoLoading(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoReady(NativeExpressADView nativeExpressADView, long duration) {
                }

                @Override
                public void onVideoStart(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoPause(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoComplete(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
                }

                @Override
                public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onVideoCached(NativeExpressADView nativeExpressADView) {
                }
            });
        }
        activity.runOnUiThread(() -> {
            if (disposed) {
                try {
                    feedView.destroy();
                } catch (Throwable ignored) {
                }
                return;
            }
            destroyBoundAdView();
            boundAdView = feedView;
            if (feedView.getParent() instanceof ViewGroup) {
                ((ViewGroup) feedView.getParent()).removeView(feedView);
            }
            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    fixedContainerHeightPx > 0
                            ? ViewGroup.LayoutParams.MATCH_PARENT
                            : ViewGroup.LayoutParams.WRAP_CONTENT);
            rootView.addView(feedView, adParams);
            loadingView.setVisibility(View.GONE);
            feedView.render();
        });
    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {
        Log.w(TAG, "onRenderFail");
        activity.runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            FeedHeightReporter.reportGone(instanceId);
        });
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
        Log.d(TAG, "onRenderSuccess");
        activity.runOnUiThread(this::reportHeight);
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        if (adView != null) {
            AdData adData = adView.getBoundData();
            if (adData != null) {
                AdStatsRecorder.record(
                        "feed",
                        Double.valueOf(adData.getECPM()),
                        posId,
                        AdStatsIds.fromGdtExtra(adData.getExtraInfo())
                );
                return;
            }
        }
        AdStatsRecorder.record("feed", null, posId, null);
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        activity.runOnUiThread(() -> {
            if (boundAdView == adView) {
                boundAdView = null;
            }
            FeedHeightReporter.reportGone(instanceId);
            try {
                adView.destroy();
            } catch (Throwable ignored) {
            }
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            loadingView.setVisibility(View.GONE);
        });
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {
    }

}
