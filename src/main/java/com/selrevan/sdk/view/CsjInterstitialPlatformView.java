/*
 * Flutter platform view that loads and shows one full-screen video ad per instance and reports
 * "shown" and "finished" calls back on the "com.zennerel/interstitial_callback" channel. A static
 * queue guarded by LOAD_QUEUE_LOCK lets only one instance load or show at a time. The constructor
 * enqueues; the head instance runs ensureReady, loads, shows with showFullScreenVideoAd on the
 * activity, and when the ad closes or any step fails, finishSlotLocked hands the slot to the next
 * waiting instance. The view is an empty 1x1 FrameLayout. dispose either drops the instance from
 * the queue or frees the slot it holds.
 */
package com.selrevan.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.zennerel.config.AppAdConfig;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class CsjInterstitialPlatformView implements PlatformView {


    private static final String TAG = "CsjInterstitialPV";

    /**
     * Used as the context for the SDK and as the target of runOnUiThread for every ad callback and
     * every Flutter message.
     */
    private final Activity activity;

    private final MethodChannel flutterInterstitialChannel;

    private final String slotId;

    private final FrameLayout rootView;

    /**
     * Set by dispose; checked before a load starts, before the ad request and before showing.
     */
    private boolean disposed;
    /**
     * Reset at each load and checked under this object's monitor, so "shown" goes to Flutter at
     * most once per load, even though both onAdShow and the code after showFullScreenVideoAd ask
     * for it.
     */
    private boolean shownNotifiedToFlutter;

    private static final Object LOAD_QUEUE_LOCK = new Object();

    /**
     * The one instance allowed to load or show; null when no instance holds the slot.
     */
    private static CsjInterstitialPlatformView loadingInstance;

    /**
     * FIFO of instances created while another held the slot; served in order by
     * startNextWaitingInstanceLocked.
     */
    private static final LinkedList<CsjInterstitialPlatformView> waitingInstances = new LinkedList<>();

    public CsjInterstitialPlatformView(
            Activity activity,
            Map<String, Object> creationParams,
            BinaryMessenger messenger) {
        this.activity = activity;
        this.flutterInterstitialChannel = new MethodChannel(messenger, "com.zennerel/interstitial_callback");

        // The id is resolved in order: codeId, then slotId, then AppAdConfig.interstitialCodeId;
        // values that are not strings count as empty, so an integer codeId falls through to
        // slotId.
        String codeId = stringParam(creationParams, "codeId");
        if (TextUtils.isEmpty(codeId)) {
            String sid = stringParam(creationParams, "slotId");
            codeId = TextUtils.isEmpty(sid) ? "" : sid;
        }
        if (TextUtils.isEmpty(codeId)) {
            codeId = AppAdConfig.interstitialCodeId(activity);
        }
        this.slotId = codeId;

        this.rootView = new FrameLayout(activity);
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        this.rootView.setPadding(0, 0, 0, 0);

        // Loading starts from the constructor, so creating the view is enough to request an ad.
        enqueueLoad();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // Set before taking the lock so that callbacks still pending for this instance stop at
        // their disposed checks.
        disposed = true;
        synchronized (LOAD_QUEUE_LOCK) {
            waitingInstances.remove(this);
            // Only the holder frees the slot and wakes the next waiter; a waiting instance just
            // leaves the queue.
            if (loadingInstance == this) {
                loadingInstance = null;
                startNextWaitingInstanceLocked();
            }
        }
    }

    private void enqueueLoad() {
        // An empty id reports "invalid_slot" at once and never enters the queue, so it cannot
        // block other instances.
        if (TextUtils.isEmpty(slotId)) {
            Log.w(TAG, "slotId 为空,无法请求插屏");
            notifyFlutterFinished("invalid_slot", "");
            return;
        }

        synchronized (LOAD_QUEUE_LOCK) {
            if (loadingInstance == null) {
                loadingInstance = this;
                startLoadLocked();
            } else {
                waitingInstances.addLast(this);
            }
        }
    }

    /**
     * Called with LOAD_QUEUE_LOCK held; ensureReady may call back on this same thread while the
     * lock is still held, so both callbacks hop to the UI thread before doing any work.
     */
    private void startLoadLocked() {
        if (disposed) {
            // A disposed instance that reaches the head hands the slot straight to the next
            // waiter.
            finishSlotLocked();
            return;
        }

        CsjAdSdkManager.ensureReady(activity, new CsjAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                activity.runOnUiThread(() -> doLoadAd());
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "CSJ SDK 未就绪,插屏失败");
                activity.runOnUiThread(() -> finishAfterFailure("sdk_not_ready", ""));
            }
        });
    }

    private void doLoadAd() {
        if (disposed) {
            // Disposed between SDK readiness and the ad request: reports "aborted" and frees the
            // slot.
            finishAfterFailure("aborted", "");
            return;
        }

        this.shownNotifiedToFlutter = false;

        Context ctx = activity.getApplicationContext();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(ctx);
        AdSlot slot =
                new AdSlot.Builder()
                        .setCodeId(slotId)
                        .setOrientation(1)
                        .setAdLoadType(TTAdLoadType.LOAD)
                        .build();
        // Only the cached result with an ad goes to handleAndShow on the UI thread, so one load
        // is shown once; the load result and the cached callback without an ad do nothing.
        adNative.loadFullScreenVideoAd(
                slot,
                new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.e(TAG, "onError: " + code + ", " + message);
                        activity.runOnUiThread(

                                        () -> finishAfterFailure("load_failed", message == null ? "" : message));
                    }

                    @Override
                    public void onFullScreenVideoCached() {}

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        Log.i(TAG, "onFullScreenVideoAdLoad");
                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                        Log.i(TAG, "onFullScreenVideoCached");
                        activity.runOnUiThread(
                                () -> handleAndShow(ad));
                    }
                });
    }

    private void handleAndShow(TTFullScreenVideoAd ad) {
        if (disposed) {
            return;
        }
        if (ad == null) {
            finishAfterFailure("load_failed", "");
            return;
        }
        if (!isActivitySafe(activity)) {
            finishAfterFailure("aborted", "");
            return;
        }
        ad.setFullScreenVideoAdInteractionListener(
                new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "onAdShow");
                        notifyFlutterShownOnce();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d(TAG, "onAdVideoBarClick");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "onAdClose");
                        // Closing sends "finished" with reason "closed", then frees the slot for
                        // the next queued instance.
                        notifyFlutterFinished("closed", "");
                        synchronized (LOAD_QUEUE_LOCK) {
                            finishSlotLocked();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "onVideoComplete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d(TAG, "onSkippedVideo");
                    }
                });

        try {
            ad.showFullScreenVideoAd(activity);
            // show 返回后即通知 Flutter 广告已展示（只通知一次）。
            notifyFlutterShownOnce();
        } catch (Throwable t) {
            Log.e(TAG, "show full screen video ad failed", t);
            // A failed show reports "show_failed" with the exception message, or "" when it has
            // none.
            finishAfterFailure("show_failed", t.getMessage() == null ? "" : t.getMessage());
        }
    }

    /**
     * Every failure path sends "finished" before freeing the slot, so Flutter hears about the
     * failure before the next queued instance starts.
     */
    private void finishAfterFailure(String reason, String detail) {
        notifyFlutterFinished(reason, detail);
        synchronized (LOAD_QUEUE_LOCK) {
            finishSlotLocked();
        }
    }

    private void finishSlotLocked() {
        // Calls from an instance that no longer holds the slot do nothing, for example after
        // dispose has already freed it.
        if (loadingInstance != this) {
            return;
        }
        loadingInstance = null;
        startNextWaitingInstanceLocked();
    }

    private void startNextWaitingInstanceLocked() {
        // When the queue is empty, the slot stays null until the next enqueueLoad; otherwise the
        // next instance starts on this thread with the lock still held.
        CsjInterstitialPlatformView next = waitingInstances.pollFirst();
        if (next != null) {
            loadingInstance = next;
            next.startLoadLocked();
        }
    }

    /**
     * The arguments are built on the calling thread and sent on the UI thread, which is where
     * Flutter method channels must be called; any reply is dropped through IgnoredResult.
     */
    private void notifyFlutterFinished(String reason, String detail) {
        Map<String, Object> params = new HashMap<>();
        params.put("reason", reason);
        params.put("slotId", slotId);
        params.put("detail", detail);

        activity.runOnUiThread(
                () -> {
                    try {
                        flutterInterstitialChannel.invokeMethod(
                                "finished",
                                params,
                                new IgnoredResult());
                    } catch (Throwable t) {
                        Log.w(TAG, "notify Flutter finished failed reason=" + reason, t);
                    }
                });
    }

    private void notifyFlutterShownOnce() {
        // The check and the set happen under one monitor, so two near-simultaneous triggers send
        // only one message.
        synchronized (this) {
            if (shownNotifiedToFlutter) {
                return;
            }
            shownNotifiedToFlutter = true;
        }
        activity.runOnUiThread(

                () -> {
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("slotId", slotId);
                        flutterInterstitialChannel.invokeMethod("shown", params, new IgnoredResult());
                    } catch (Throwable t) {
                        Log.w(TAG, "notify Flutter shown failed", t);
                    }
                });
    }

    private static boolean isActivitySafe(Activity activity) {
        if (activity == null) {
            return false;
        }
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * A missing key, null, or any value that is not a String gives "".
     */
    private static String stringParam(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v instanceof String) {
            return (String) v;
        }
        return "";
    }

    /**
     * Result sink that drops success, error and not-implemented replies from Flutter.
     */
    private static final class IgnoredResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
    }
}
