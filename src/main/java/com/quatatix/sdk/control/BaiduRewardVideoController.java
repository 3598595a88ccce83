/*
 * Shows rewarded video ads one at a time through a static FIFO queue guarded by LOCK, following
 * the same enqueue, ensureReady and completeJob cycle as the interstitial controller. On the UI
 * thread, startLoadShow builds a RewardVideoAd with optional user id and extra info, loads it, and
 * shows it once the video download succeeds and the ad reports ready. SDK events are forwarded to
 * RewardFlowListener on the UI thread: shown, play completion and reward verification. Each
 * listener ends its job only once through finishFlow. The reason is null after a normal close and
 * a code or SDK message otherwise.
 */
package com.quatatix.sdk.control;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.zennerel.bridge.AdStatsIds;
import com.quatatix.sdk.config.BaiduAdSdkManager;

import java.util.LinkedList;
import java.util.Map;

/**
 * 激励视频：{@link BaiduAdSdkManager#ensureReady} 成功后再 {@link RewardVideoAd#load}，并串行队列。
 */
public final class BaiduRewardVideoController {

    private static final String TAG = "BaiduRewardCtl";

    public interface RewardFlowListener {

        default void onAdShown(String adStatsId) {
            onAdShown();
        }

        default void onAdShown() {
        }

        default void onPlayCompletion() {
        }

        /**
         * verify and extras come from the SDK unchanged, delivered on the UI thread. extras may be
         * null.
         */
        void onRewardVerify(boolean verify, @Nullable Map<String, Object> extras);

        /**
         * reason is null after a normal close. Otherwise it is "empty_place_id", "sdk_not_ready",
         * "activity_dead", "not_ready", "show_failed", "video_download_failed", or the SDK's own
         * failure text from onAdFailed.
         */
        void onFlowFinished(String reason);
    }

    private static final Object LOCK = new Object();
    private static final LinkedList<Pending> QUEUE = new LinkedList<>();
    /**
     * True from the moment a job is polled until completeJob clears it, so only one reward flow
     * runs at a time.
     */
    private static boolean running;

    private static final class Pending {
        final Activity activity;
        final String placeId;
        final String userId;
        final String extraInfo;
        final RewardFlowListener flowListener;

        Pending(
                Activity activity,
                String placeId,
                String userId,
                String extraInfo,
                RewardFlowListener flowListener
        ) {
            this.activity = activity;
            this.placeId = placeId;
            this.userId = userId;
            this.extraInfo = extraInfo;
            this.flowListener = flowListener;
        }
    }

    private BaiduRewardVideoController() {
    }

    /**
     * @param flowListener 可为 null（仅队列推进）
     */
    public static void enqueueLoadShow(
            @Nullable Activity activity,
            @Nullable String placeId,
            @Nullable String userId,
            @Nullable String extraInfo,
            @Nullable RewardFlowListener flowListener
    ) {
        // A null activity drops the request silently, and the listener is never called.
        if (activity == null) {
            return;
        }
        // An empty placeId bypasses the queue. The listener gets "empty_place_id" on the UI thread
        // immediately.
        if (TextUtils.isEmpty(placeId)) {
            if (flowListener != null) {
                activity.runOnUiThread(() -> flowListener.onFlowFinished("empty_place_id"));
            }
            return;
        }
        synchronized (LOCK) {
            QUEUE.addLast(new Pending(activity, placeId, userId, extraInfo, flowListener));
            tryStartNextLocked();
        }
    }

    /**
     * Callers must hold LOCK. It does nothing while a job is running or the queue is empty.
     */
    private static void tryStartNextLocked() {
        if (running) {
            return;
        }
        final Pending next = QUEUE.pollFirst();
        if (next == null) {
            return;
        }
        // Set before ensureReady, so enqueues that arrive during the wait only append to the
        // queue.
        running = true;
        final Activity activity = next.activity;
        final String placeId = next.placeId;
        final String userId = next.userId;
        final String extraInfo = next.extraInfo;
        final RewardFlowListener flowListener = next.flowListener;
        BaiduAdSdkManager.ensureReady(activity, new BaiduAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                activity.runOnUiThread(() ->
                        startLoadShow(activity, placeId, userId, extraInfo, flowListener));
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "SDK 未就绪,激励跳过");
                // This runs on whatever thread ensureReady calls back on. completeJob moves the
                // listener call to the UI thread when the activity is alive.
                completeJob(activity, flowListener, "sdk_not_ready");
            }
        });
    }

    private static void startLoadShow(
            @NonNull final Activity activity,
            @NonNull final String placeId,
            @Nullable final String userId,
            @Nullable final String extraInfo,
            @Nullable final RewardFlowListener flowListener
    ) {
        // An activity that died during the SDK wait ends the job with "activity_dead" instead of
        // leaving the queue blocked.
        if (activity.isFinishing() || activity.isDestroyed()) {
            completeJob(activity, flowListener, "activity_dead");
            return;
        }
        // A one-slot array lets the listener reach the ad created below. A null slot also marks
        // the flow as finished for onVideoDownloadSuccess.
        final RewardVideoAd[] holder = new RewardVideoAd[1];

        final RewardVideoAd.RewardVideoAdListener adListener = new RewardVideoAd.RewardVideoAdListener() {
            // shown guards against a second show call. finished stops a second completeJob, which
            // would clear running while a later job is active.
            private boolean shown;
            private boolean finished;

            // Unlike the interstitial path, the ad is not destroyed here. Only the reference is
            // dropped.
            private void finishFlow(String reason) {
                if (finished) {
                    return;
                }
                finished = true;
                holder[0] = null;
                completeJob(activity, flowListener, reason);
            }

            @Override
            public void onAdShow() {
                if (flowListener != null) {
                    final String adStatsId = AdStatsIds.fromBaiduAdDataForKey(holder[0]);
                    activity.runOnUiThread(() -> flowListener.onAdShown(adStatsId));
                }
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdClose(float playScale) {
                // Every close ends the flow with a null reason, whatever playScale the SDK
                // reports.
                finishFlow(null);
            }

            @Override
            public void onAdFailed(String reason) {
                Log.d(TAG, "onAdFailed " + reason);
                // The SDK's reason text itself becomes the flow reason, so callers can receive
                // free-form strings as well as the fixed codes.
                finishFlow(reason);
            }

            @Override
            public void onAdSkip(float playScale) {
            }

            @Override
            public void onRewardVerify(boolean verify, Map<String, Object> extras) {
                if (flowListener != null) {
                    activity.runOnUiThread(() -> flowListener.onRewardVerify(verify, extras));
                }
            }

            @Override
            public void onAdLoaded() {
                // 由 onVideoDownloadSuccess 再决定是否展示
            }

            @Override
            public void playCompletion() {
                if (flowListener != null) {
                    activity.runOnUiThread(flowListener::onPlayCompletion);
                }
            }

            @Override
            public void onVideoDownloadSuccess() {
                // The show attempt is skipped if an earlier success already showed the ad or if the
                // flow has ended (null holder). If the activity is gone, the job ends instead.
                if (shown || holder[0] == null) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    finishFlow("activity_dead");
                    return;
                }
                // If the download succeeded but the ad is not ready, the job ends with "not_ready"
                // instead of showing.
                if (!holder[0].isReady()) {
                    finishFlow("not_ready");
                    return;
                }
                shown = true;
                try {
                    // No shown event is sent here. onAdShown reaches the listener only through the
                    // SDK's onAdShow.
                    holder[0].show(activity);
                } catch (Throwable e) {
                    Log.e(TAG, "show reward", e);
                    finishFlow("show_failed");
                }
            }

            @Override
            public void onVideoDownloadFailed() {
                finishFlow("video_download_failed");
            }
        };

        // The activity and the listener are passed to the constructor, so no separate listener
        // setter is needed before load.
        final RewardVideoAd ad = new RewardVideoAd(activity, placeId, adListener);
        holder[0] = ad;
        // userId and extraInfo are applied only when non-empty; an empty value leaves the SDK
        // default untouched.
        if (!TextUtils.isEmpty(userId)) {
            ad.setUserId(userId);
        }
        if (!TextUtils.isEmpty(extraInfo)) {
            ad.setExtraInfo(extraInfo);
        }
        ad.load();
    }

    /**
     * reason is nullable here because a normal close passes null.
     */
    private static void completeJob(
            @Nullable Activity activity,
            @Nullable RewardFlowListener listener,
            @Nullable String reason
    ) {
        // running is cleared in its own block, so onFlowFinished runs outside LOCK, before the
        // next queued job is started.
        synchronized (LOCK) {
            running = false;
        }
        if (listener != null) {
            final Runnable r = () -> listener.onFlowFinished(reason);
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
