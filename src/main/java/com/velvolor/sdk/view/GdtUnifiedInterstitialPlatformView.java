/*
 * Shows full-screen interstitial ads from the UnifiedInterstitialAD SDK for a Flutter platform
 * view, letting only one instance in the process at a time prepare the SDK, load and show. Each
 * instance joins a shared first-in-first-out queue guarded by LOAD_QUEUE_LOCK when it is built,
 * and the instance held in loadingInstance owns the slot. SDK listener callbacks drive the rest.
 * Both a received ad and a successful render call tryShow. A close, a load failure, a render
 * failure, a show failure or dispose hands the slot to the next waiting instance. Results reach
 * Dart on the "com.zennerel/interstitial_callback" channel as a "shown" call and a "finished" call
 * that carries a reason.
 */
package com.velvolor.sdk.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.velvolor.sdk.config.GdtAdSdkManager;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.config.AppAdConfig;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 优量汇 UnifiedInterstitialAD 全屏插屏：所有实例共用一个串行队列，逐个加载并 show。
 */
public final class GdtUnifiedInterstitialPlatformView implements PlatformView, UnifiedInterstitialADListener,
        UnifiedInterstitialMediaListener {

    private static final String TAG = "GdtInterstitialPV";

    private final Activity activity;
    private final String posId;
    /**
     * Every instance opens its own MethodChannel on the same channel name, so Dart tells instances
     * apart by the "slotId" argument.
     */
    private final MethodChannel flutterInterstitialChannel;
    private final FrameLayout rootView;

    /**
     * A new ad object is created on each load, and destroyInterstitial sets this back to null.
     */
    private UnifiedInterstitialAD interstitialAd;
    private boolean disposed;
    /**
     * These four flags are reset at the start of every load; tryShow reads the first three to
     * decide whether it may show.
     */
    private boolean loadSuccess;
    private boolean renderFail;
    private boolean interstitialShown;
    /**
     * Both tryShow and onADExposure report "shown", so this flag keeps Dart from getting the call
     * twice for one load.
     */
    private boolean shownNotifiedToFlutter;

    private static final Object LOAD_QUEUE_LOCK = new Object();
    /**
     * These instances wait in arrival order, and finishInterstitialSlotLocked takes the next one
     * from the head.
     */
    private static final LinkedList<GdtUnifiedInterstitialPlatformView> waitingInstances = new LinkedList<>();
    /**
     * This is the single instance that holds the slot, or null when the slot is free; it is read
     * and written only under LOAD_QUEUE_LOCK.
     */
    private static GdtUnifiedInterstitialPlatformView loadingInstance;

    public GdtUnifiedInterstitialPlatformView(
            Activity activity,
            Map<String, Object> creationParams,
            BinaryMessenger messenger) {
        this.activity = activity;
        this.posId = GdtCreationParams.posId(creationParams, AppAdConfig.interstitialCodeId(activity));
        this.flutterInterstitialChannel = new MethodChannel(messenger, "com.zennerel/interstitial_callback");
        rootView = new FrameLayout(activity);
        // The view handed to Flutter is 1x1 because the SDK draws the ad itself rather than
        // placing it in this view.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        rootView.setLayoutParams(lp);
        rootView.setPadding(0, 0, 0, 0);
        // Loading starts as soon as the view is built.
        enqueueLoad();
    }

    private void enqueueLoad() {
        // With no slot id the instance reports "invalid_slot" and never joins the queue, so it
        // cannot block other instances.
        if (TextUtils.isEmpty(posId)) {
            Log.w(TAG, "广告位为空,跳过插屏");
            notifyFlutterInterstitialFinished("invalid_slot", "");
            return;
        }
        synchronized (LOAD_QUEUE_LOCK) {
            // The first instance takes the free slot at once, and later instances wait until the
            // slot is handed on.
            if (loadingInstance == null) {
                loadingInstance = this;
                startLoadLocked();
            } else {
                waitingInstances.addLast(this);
            }
        }
    }

    /**
     * The caller must hold LOAD_QUEUE_LOCK. An instance disposed while it waited passes the slot
     * straight on, and the SDK callbacks below run later without the lock.
     */
    private void startLoadLocked() {
        if (disposed) {
            finishInterstitialSlotLocked();
            return;
        }
        GdtAdSdkManager.ensureReady(activity, new GdtAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // Loading is posted to the UI thread, whatever thread ensureReady reports on.
                activity.runOnUiThread(GdtUnifiedInterstitialPlatformView.this::doLoadInterstitial);
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "GDT SDK 未就绪,插屏失败");
                activity.runOnUiThread(() ->
                        finishAfterFailure("sdk_not_ready", ""));
            }
        });
    }

    private void doLoadInterstitial() {
        // If the view was disposed between queueing and SDK readiness, the slot is released with
        // the reason "aborted".
        if (disposed) {
            finishAfterFailure("aborted", "");
            return;
        }
        loadSuccess = false;
        renderFail = false;
        interstitialShown = false;
        shownNotifiedToFlutter = false;
        // Any earlier ad is closed and destroyed first, and errors from either call are ignored.
        if (interstitialAd != null) {
            try {
                interstitialAd.close();
            } catch (Throwable ignored) {
            }
            try {
                interstitialAd.destroy();
            } catch (Throwable ignored) {
            }
            interstitialAd = null;
        }
        // This object serves as both the ad listener and the media listener, so the callbacks
        // below drive the queue.
        interstitialAd = new UnifiedInterstitialAD(activity, posId, this);
        interstitialAd.setMediaListener(this);
        interstitialAd.loadAD();
    }

    /**
     * Both onADReceive and onRenderSuccess call this, so it relies on no order between them. It
     * shows only once the ad has loaded, has not failed to render and is not already shown; an ad
     * that no longer reports itself valid ends the load with "ad_invalid".
     */
    private void tryShow() {
        if (disposed || interstitialAd == null) {
            return;
        }
        if (interstitialShown || !loadSuccess || renderFail) {
            return;
        }
        if (!interstitialAd.isValid()) {
            destroyInterstitial();
            finishAfterFailure("ad_invalid", "");
            return;
        }
        try {
            interstitialAd.show();
            // The flag is set only after show() returns, so a throwing show leaves it false and
            // goes to the failure path.
            interstitialShown = true;
            notifyFlutterShownOnce();
        } catch (Throwable ex) {
            Log.e(TAG, "show interstitial failed", ex);
            destroyInterstitial();
            // A null exception message is sent as an empty detail.
            finishAfterFailure("show_failed", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    /**
     * Dart is notified before the slot is released, so the next instance starts only after this
     * result has been queued.
     */
    private void finishAfterFailure(String reason, String detail) {
        notifyFlutterInterstitialFinished(reason, detail);
        synchronized (LOAD_QUEUE_LOCK) {
            finishInterstitialSlotLocked();
        }
    }

    /**
     * Only the slot holder may release it, so a second failure or close from the same instance
     * does nothing. For example, if A holds the slot and B waits, A closing makes B the holder and
     * starts B's load.
     */
    private void finishInterstitialSlotLocked() {
        if (loadingInstance != this) {
            return;
        }
        loadingInstance = null;
        GdtUnifiedInterstitialPlatformView next = waitingInstances.pollFirst();
        if (next != null) {
            loadingInstance = next;
            // The next load starts while this thread still holds the lock, but its SDK work
            // continues later in callbacks.
            next.startLoadLocked();
        }
    }

    private void destroyInterstitial() {
        if (interstitialAd != null) {
            try {
                interstitialAd.destroy();
            } catch (Throwable e) {
                Log.w(TAG, "destroy interstitial", e);
            }
            interstitialAd = null;
        }
    }

    private void notifyFlutterInterstitialFinished(String reason, String detail) {
        final Map<String, Object> args = new HashMap<>();
        args.put("reason", reason);
        args.put("slotId", posId);
        args.put("detail", detail);
        // The call is posted to the UI thread because MethodChannel calls must run on the platform
        // main thread.
        activity.runOnUiThread(() -> {
            try {
                flutterInterstitialChannel.invokeMethod("finished", args, new IgnoredResult());
            } catch (Throwable e) {
                Log.w(TAG, "notify Flutter finished failed reason=" + reason, e);
            }
        });
    }

    private void notifyFlutterShownOnce() {
        synchronized (this) {
            if (shownNotifiedToFlutter) {
                return;
            }
            shownNotifiedToFlutter = true;
        }
        // The ad id is read from the extra info before posting, while interstitialAd is still set.
        final String gdtAdId = interstitialAd == null
                ? null
                : AdStatsIds.fromGdtExtra(interstitialAd.getExtraInfo());
        activity.runOnUiThread(() -> {
            try {
                final Map<String, Object> args = new HashMap<>();
                args.put("slotId", posId);
                // The "adId" key is left out when the id is null or empty.
                if (gdtAdId != null && !gdtAdId.isEmpty()) {
                    args.put("adId", gdtAdId);
                }
                flutterInterstitialChannel.invokeMethod("shown", args, new IgnoredResult());
            } catch (Throwable e) {
                Log.w(TAG, "notify Flutter shown failed", e);
            }
        });
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * This marks the view disposed, destroys the ad, drops the instance from the waiting list and
     * hands on the slot if it held it. No "finished" call is sent from here.
     */
    @Override
    public void dispose() {
        disposed = true;
        destroyInterstitial();
        synchronized (LOAD_QUEUE_LOCK) {
            waitingInstances.remove(this);
            if (loadingInstance == this) {
                loadingInstance = null;
                GdtUnifiedInterstitialPlatformView next = waitingInstances.pollFirst();
                if (next != null) {
                    loadingInstance = next;
                    next.startLoadLocked();
                }
            }
        }
    }

    @Override
    public void onADReceive() {
        loadSuccess = true;
        Log.d(TAG, "onADReceive posId=" + posId);
        tryShow();
    }

    @Override
    public void onVideoCached() {
    }

    @Override
    public void onNoAD(AdError adError) {
        // The detail sent to Dart is "code: message", with an empty message part when the SDK
        // gives none.
        Log.d(TAG, "onNoAD code=" + adError.getErrorCode() + " msg=" + adError.getErrorMsg());
        destroyInterstitial();
        finishAfterFailure(
                "load_failed",
                adError.getErrorCode() + ": " + (adError.getErrorMsg() == null ? "" : adError.getErrorMsg()));
    }

    @Override
    public void onADOpened() {
    }

    @Override
    public void onADExposure() {
        // Exposure also reports "shown", and the once-guard removes the duplicate that tryShow may
        // already have sent.
        notifyFlutterShownOnce();
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADLeftApplication() {
    }

    @Override
    public void onADClosed() {
        // A close reports "closed", frees the ad and passes the slot to the next waiting instance.
        notifyFlutterInterstitialFinished("closed", "");
        destroyInterstitial();
        synchronized (LOAD_QUEUE_LOCK) {
            finishInterstitialSlotLocked();
        }
    }

    @Override
    public void onRenderSuccess() {
        Log.d(TAG, "onRenderSuccess");
        tryShow();
    }

    @Override
    public void onRenderFail() {
        // The flag is set first, so a later tryShow for this load cannot show.
        renderFail = true;
        Log.w(TAG, "onRenderFail");
        destroyInterstitial();
        finishAfterFailure("render_failed", "");
    }

    @Override
    public void onVideoInit() {
    }

    @Override
    public void onVideoLoading() {
    }

    @Override
    public void onVideoReady(long duration) {
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoPause() {
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onVideoError(AdError adError) {
    }

    @Override
    public void onVideoPageOpen() {
    }

    @Override
    public void onVideoPageClose() {
    }

    /**
     * This result handler discards any reply or error that Dart returns for the notifications.
     */
    private static final class IgnoredResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String code, String message, Object details) {
        }

        @Override
        public void notImplemented() {
        }
    }
}
