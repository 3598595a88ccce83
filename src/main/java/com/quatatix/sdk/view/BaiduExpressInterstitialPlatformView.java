/*
 * Lets Flutter start a Baidu interstitial by creating a 1×1 PlatformView. The constructor only
 * enqueues one load-and-show job with BaiduInterstitialController, and nothing is ever added to
 * the view itself. Shown and finished events from that job are forwarded to Flutter through
 * AdFlutterChannelInvoker with this view's place id. dispose only sets a flag: it suppresses the
 * shown event, while the finished event is still forwarded and the queued job is not removed.
 */
package com.quatatix.sdk.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennerel.bridge.AdFlutterChannelInvoker;
import com.zennerel.config.AppAdConfig;
import com.quatatix.sdk.control.BaiduInterstitialController;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * 插屏：创建时排队；SDK 内经 {@link com.quatatix.sdk.config.BaiduAdSdkManager} 就绪后再 load。
 */
public final class BaiduExpressInterstitialPlatformView implements PlatformView {

    private static final String TAG = "BaiduInterstitialPV";

    private final Activity activity;
    private final FrameLayout rootView;
    private final String placeId;
    private final BinaryMessenger messenger;
    private boolean disposed;

    public BaiduExpressInterstitialPlatformView(
            @NonNull Activity activity,
            @Nullable Map<String, Object> creationParams,
            @NonNull BinaryMessenger messenger
    ) {
        this.activity = activity;
        this.messenger = messenger;
        this.placeId = BaiduAdCreationParams.placeId(
                creationParams,
                AppAdConfig.interstitialCodeId(activity)
        );
        this.rootView = new FrameLayout(activity);
        // The root is sized 1×1 px and stays empty. The ad is shown through the activity by the
        // controller, not inside this view.
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

        // Each view instance queues exactly one interstitial. It waits behind any interstitial
        // already running.
        BaiduInterstitialController.enqueueLoadShow(activity, placeId,
                new BaiduInterstitialController.InterstitialFlowListener() {
                    @Override
                    public void onShown(String adStatsId) {
                        if (disposed) {
                            return;
                        }
                        AdFlutterChannelInvoker.interstitialShown(
                                messenger, placeId, adStatsId);
                    }

                    @Override
                    public void onFinished(String reason) {
                        // Sent even after dispose, so Flutter still learns that the flow ended.
                        // The last argument is always null here.
                        AdFlutterChannelInvoker.interstitialFinished(
                                messenger, placeId, reason, null);
                        if (!disposed) {
                            Log.d(TAG, "interstitial flow done placeId=" + placeId + " reason=" + reason);
                        }
                    }
                });
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // Only the flag changes. The job keeps running in the controller queue and still reports
        // finish.
        disposed = true;
    }
}
