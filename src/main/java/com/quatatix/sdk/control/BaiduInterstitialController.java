/*
 * Shows interstitial ads one at a time through a static FIFO queue guarded by LOCK.
 * enqueueLoadShow appends a job, and tryStartNextLocked starts the head only when no job is
 * running. It then waits for BaiduAdSdkManager.ensureReady, and on the UI thread startLoadShow
 * creates an ExpressInterstitialAd, loads it and shows it once caching succeeds. Every path that
 * ends a started job goes through completeJob, which clears the running flag, delivers onFinished
 * with a reason string and then starts the next queued job. Per-job flags inside the ad listener
 * let each listener end its job only once and call show only once.
 */
package com.quatatix.sdk.control;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.zennerel.bridge.AdStatsIds;
import com.quatatix.sdk.config.BaiduAdSdkManager;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 插屏：通过 {@link BaiduAdSdkManager#ensureReady} 在 SDK 就绪后再 load + show，单队列串行。
 * onADExposureFailed 等仅结束本流程。
 */
public final class BaiduInterstitialController {

    private static final String TAG = "BaiduInterstitialCtl";

    public interface InterstitialFlowListener {
        /**
         * 广告已展示（{@code onADExposed} 或 show 调用成功后），每个流程只回调一次，之后以 {@link #onFinished} 结束。
         */
        default void onShown(String adStatsId) {
            onShown();
        }

        /** 与 {@link #onShown(String)} 实现之一即可；默认委托无 id 的版本。 */
        default void onShown() {
        }

        /**
         * Reasons sent from this class are "invalid_slot", "sdk_not_ready", "activity_dead",
         * "closed", "ad_failed", "no_fill", "exposure_failed", "show_failed" and "cache_failed".
         */
        void onFinished(String reason);
    }

    /**
     * LOCK guards both QUEUE and running. Every read and write of them happens inside synchronized
     * blocks on it.
     */
    private static final Object LOCK = new Object();
    private static final LinkedList<Pending> QUEUE = new LinkedList<>();
    /**
     * True from the moment a job is polled until completeJob clears it, so at most one
     * interstitial flow is in progress across the process.
     */
    private static boolean running;

    /**
     * Holds the Activity strongly until the job is polled and run.
     */
    private static final class Pending {
        final Activity activity;
        final String placeId;
        final InterstitialFlowListener listener;

        Pending(Activity activity, String placeId, InterstitialFlowListener listener) {
            this.activity = activity;
            this.placeId = placeId;
            this.listener = listener;
        }
    }

    private BaiduInterstitialController() {
    }

    public static void enqueueLoadShow(
            @Nullable Activity activity,
            @Nullable String placeId,
            @Nullable InterstitialFlowListener listener
    ) {
        // A null activity drops the request silently, and the listener is never called.
        if (activity == null) {
            return;
        }
        // An empty or null placeId never enters the queue. The listener gets "invalid_slot" on the
        // UI thread right away, without waiting behind a running job.
        if (TextUtils.isEmpty(placeId)) {
            if (listener != null) {
                activity.runOnUiThread(() -> listener.onFinished("invalid_slot"));
            }
            return;
        }
        synchronized (LOCK) {
            QUEUE.addLast(new Pending(activity, placeId, listener));
            tryStartNextLocked();
        }
    }

    /**
     * Callers must hold LOCK. Both callers in this class wrap the call in synchronized (LOCK).
     */
    private static void tryStartNextLocked() {
        if (running) {
            return;
        }
        final Pending next = QUEUE.pollFirst();
        if (next == null) {
            return;
        }
        // Set before ensureReady, so any enqueue that arrives while readiness is pending only
        // appends to the queue. If onFailed comes back on the same thread, the nested synchronized
        // in completeJob is reentrant.
        running = true;
        final Activity activity = next.activity;
        final String placeId = next.placeId;
        final InterstitialFlowListener flowListener = next.listener;
        BaiduAdSdkManager.ensureReady(activity, new BaiduAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // Ad creation and loading are moved onto the activity's UI thread, whatever thread
                // ensureReady reports on.
                activity.runOnUiThread(() ->
                        startLoadShow(activity, placeId, flowListener));
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "SDK 未就绪,插屏跳过");
                // completeJob is called on the callback's own thread. completeJob itself moves
                // onFinished to the UI thread while the activity is not destroyed.
                completeJob(activity, flowListener, "sdk_not_ready");
            }
        });
    }

    private static void startLoadShow(
            @NonNull final Activity activity,
            @NonNull final String placeId,
            @Nullable final InterstitialFlowListener flowListener
    ) {
        // If the activity died while SDK readiness was awaited, the job still ends through
        // completeJob, so the queue keeps moving.
        if (activity.isFinishing() || activity.isDestroyed()) {
            completeJob(activity, flowListener, "activity_dead");
            return;
        }
        // A one-slot array lets the listener, built before the ad exists, reach the ad created
        // below and clear it after destroy.
        final ExpressInterstitialAd[] holder = new ExpressInterstitialAd[1];
        // Both onADExposed and the show path in onAdCacheSuccess call notifyFlutterShownOnce.
        // compareAndSet lets only the first of them deliver onShown.
        final AtomicBoolean flutterShownSent = new AtomicBoolean(false);

        final ExpressInterstitialListener adListener = new ExpressInterstitialListener() {
            // showAttempted stops a repeated cache-success callback from calling show twice.
            // terminal stops a second end event from running completeJob again, which would clear
            // running while the next job is active.
            private boolean showAttempted;
            private boolean terminal;

            private void notifyFlutterShownOnce() {
                if (flowListener == null || !flutterShownSent.compareAndSet(false, true)) {
                    return;
                }
                final String adStatsId = AdStatsIds.fromBaiduAdDataForKey(holder[0]);
                activity.runOnUiThread(() -> flowListener.onShown(adStatsId));
            }

            // The ad is destroyed and its slot cleared before completeJob, so it is released
            // before the next queued job can start. Exceptions from destroy are swallowed.
            private void finishOne(String reason) {
                if (terminal) {
                    return;
                }
                terminal = true;
                final ExpressInterstitialAd ad = holder[0];
                if (ad != null) {
                    try {
                        ad.destroy();
                    } catch (Throwable ignored) {
                    }
                    holder[0] = null;
                }
                completeJob(activity, flowListener, reason);
            }

            @Override
            public void onAdClose() {
                finishOne("closed");
            }

            @Override
            public void onAdFailed(int code, String reason) {
                Log.d(TAG, "onAdFailed " + code + " " + reason);
                finishOne("ad_failed");
            }

            @Override
            public void onNoAd(int code, String reason) {
                Log.d(TAG, "onNoAd " + code + " " + reason);
                finishOne("no_fill");
            }

            @Override
            public void onADLoaded() {
                // 由 onAdCacheSuccess 再决定是否展示
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onADExposed() {
                notifyFlutterShownOnce();
            }

            @Override
            public void onADExposureFailed() {
                finishOne("exposure_failed");
            }

            @Override
            public void onAdCacheSuccess() {
                if (showAttempted) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    finishOne("activity_dead");
                    return;
                }
                showAttempted = true;
                try {
                    holder[0].show(activity);
                    // Shown is reported as soon as show() returns without throwing. A later
                    // onADExposed then finds the flag already set and does nothing.
                    notifyFlutterShownOnce();
                } catch (Throwable e) {
                    Log.e(TAG, "show interstitial", e);
                    finishOne("show_failed");
                }
            }

            @Override
            public void onAdCacheFailed() {
                finishOne("cache_failed");
            }

            @Override
            public void onLpClosed() {
            }
        };

        // The ad is built with the application context. The activity is used only for show.
        final ExpressInterstitialAd ad = new ExpressInterstitialAd(activity.getApplicationContext(), placeId);
        holder[0] = ad;
        // The listener is attached before load(), so the load and cache callbacks reach it.
        ad.setLoadListener(adListener);
        ad.load();
    }

    /**
     * Order matters: running is cleared first, then the listener is notified, then the next job is
     * started. Because onFinished is usually posted, the next job's ensureReady can begin before
     * the earlier onFinished actually runs.
     */
    private static void completeJob(
            @Nullable Activity activity,
            @Nullable InterstitialFlowListener listener,
            @NonNull String reason
    ) {
        // The lock is taken in two separate blocks, so onFinished is never invoked while LOCK is
        // held. This includes the inline fallback used when the activity is null or destroyed.
        synchronized (LOCK) {
            running = false;
        }
        if (listener != null) {
            final Runnable r = () -> listener.onFinished(reason);
            if (activity != null && !activity.isDestroyed()) {
                activity.runOnUiThread(r);
            } else {
                try {
                    r.run();
                } catch (Throwable ignored) {
                }
            }
        }
        synchronized (LOCK) {
            tryStartNextLocked();
        }
    }
}
