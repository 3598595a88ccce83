/*
 * Loads and shows one rewarded ad for a Flutter platform view that contributes only an empty 1x1
 * container. Every instance shares a static queue, so only one holds the load slot at a time. The
 * holder keeps it from the request until the ad is dismissed, fails or the view is disposed, and
 * then the oldest waiting instance starts. SDK callbacks are moved to the UI thread, and results
 * go to Dart through AdFlutterChannelInvoker as finished, shown and reward-verification calls,
 * each posted on the UI thread.
 */
package com.umeng.sdk.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.zennerel.bridge.AdFlutterChannelInvoker;
import com.zennerel.config.AppAdConfig;
import com.umeng.sdk.config.UmAdSdkManager;
import com.umeng.sdk.utils.UmUtils;
import com.umeng.union.UMRewardAD;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.LinkedList;
import java.util.Map;

public class UmPangleRewardPlatformView implements PlatformView {
    private static final String TAG = "UmPangleRewardPlatformView";
    /**
     * Creation-parameter keys: a non-empty codeId takes precedence, and slotId is used only when
     * codeId is empty.
     */
    public static final String PARAM_CODE_ID = "codeId";
    public static final String PARAM_SLOT_ID = "slotId";

    /**
     * Values passed as the finish reason, each naming the path that ended this view's ad.
     */
    public static final String REASON_CLOSED = "closed";
    public static final String REASON_ABORTED = "aborted";          // 加载期间被 dispose，未曾展示
    public static final String REASON_LOAD_FAILED = "load_failed";
    public static final String REASON_SHOW_FAILED = "show_failed";
    public static final String REASON_INVALID_SLOT = "invalid_slot";

    /**
     * Guards the static queue fields and loadedReward; these are separate from the interstitial
     * view's fields, so one reward load and one interstitial load can run at the same time.
     */
    private static final Object LOAD_QUEUE_LOCK = new Object();
    private static final LinkedList<UmPangleRewardPlatformView> waitingInstances = new LinkedList<>();
    /**
     * Current slot holder, or null when no reward ad is loading or showing.
     */
    private static UmPangleRewardPlatformView loadingInstance;

    private final Activity activity;
    private final BinaryMessenger messenger;
    private final FrameLayout rootView;
    private final String slotId;
    private boolean disposed;
    private boolean shownNotifiedToFlutter;
    /**
     * Non-null only between a successful load and dismissal, a show failure or dispose; dispose
     * destroys whatever is still here.
     */
    private UMRewardAD loadedReward;
    /**
     * Resolves the slot id in the order codeId, slotId, then AppAdConfig.rewardCodeId when both
     * are empty.
     */
    public UmPangleRewardPlatformView(Activity activity, Map<String, Object> creationParams, BinaryMessenger messenger) {
        this.activity = activity;
        this.messenger = messenger;
        String codeId = UmUtils.getStringParam(creationParams, PARAM_CODE_ID, "");
        String legacySlotId = UmUtils.getStringParam(creationParams, PARAM_SLOT_ID, "");
        String preferredSlotId = TextUtils.isEmpty(codeId) ? legacySlotId : codeId;
        this.slotId = TextUtils.isEmpty(preferredSlotId) ? AppAdConfig.rewardCodeId(activity) : preferredSlotId;

        this.rootView = new FrameLayout(activity);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        UmAdSdkManager.initIfNeeded(activity);//确保广告SDK已初始化
        enqueueRewardLoad();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * A waiting instance leaves the queue, a holder passes the slot on at once, and a loaded ad is
     * taken under the lock but destroyed after the lock is released. Dart gets no finished call
     * from this path.
     */
    @Override
    public void dispose() {
        disposed = true;
        UMRewardAD rewardToDestroy;
        synchronized (LOAD_QUEUE_LOCK) {
            // 从等待队列中移除当前实例
            waitingInstances.remove(this);
            // 若当前实例正占用加载队列,释放并启动下一个
            if (loadingInstance == this) {
                loadingInstance = null;
                startNextWaitingInstanceLocked();
            }
            rewardToDestroy = loadedReward;
            loadedReward = null;
        }
        if (rewardToDestroy != null) {
            try {
                rewardToDestroy.destroy();
            } catch (Throwable t) {
                Log.w(TAG, "destroy reward on dispose", t);
            }
        }
    }
    /**
     * An empty id ends with invalid_slot before the queue is touched, so other instances are never
     * blocked by it.
     */
    private void enqueueRewardLoad() {
        if (TextUtils.isEmpty(slotId)) {
            log("codeId / slotId 为空,无法请求激励广告");
            notifyFlutterFinished(REASON_INVALID_SLOT);
            return;
        }
        //synchronized触发后会用同一把锁 LOAD_QUEUE_LOCK只允许当前这个线程进入这个代码块否则继续等待
        synchronized (LOAD_QUEUE_LOCK) {
            if (loadingInstance == null) {
                //当前== 为空表示 当前没有其他广告在请求
                loadingInstance = this;
                startRewardRequestLocked();
            } else {
                //当前有广告位占用了广告队列
                waitingInstances.addLast(this);
            }
        }
    }
    /**
     * Needs the lock held and the slot already freed; the oldest waiter becomes holder, and a
     * waiter that was disposed meanwhile frees the slot again, recursing to the next one.
     */
    private void startNextWaitingInstanceLocked() {
        UmPangleRewardPlatformView next = waitingInstances.pollFirst();
        if (next != null) {
            loadingInstance = next;
            next.startRewardRequestLocked();
        }
    }
    /**
     * The reward request takes no activity, which is used only later by show(); the lock is held
     * just while the request is issued, and results are handled on the UI thread.
     */
    private void startRewardRequestLocked() {
        if (disposed) {
            finishRewardSlotLocked();
            return;
        }
        UMAdConfig config = new UMAdConfig.Builder().setSlotId(slotId).build();
        UMUnionSdk.getApi().loadRewardAd(config, new UMUnionApi.AdLoadListener<UMRewardAD>() {
            @Override
            public void onSuccess(UMUnionApi.AdType adType, UMRewardAD adDisplay) {
                activity.runOnUiThread(() -> handleRewardLoaded(adType, adDisplay));
            }

            @Override
            public void onFailure(UMUnionApi.AdType adType, String errorMsg) {
                log("激励加载失败 slot=" + slotId + " type=" + adType + " msg=" + errorMsg);
                activity.runOnUiThread(() -> {
                    // The slot is freed before the failure is reported, so a queued instance can
                    // start without waiting for Dart.
                    finishAfterFailureOrSkipShow();
                    notifyFlutterFinished(REASON_LOAD_FAILED);
                });
            }
        });
    }
    /**
     * Runs on the UI thread. A result for an instance that no longer holds the slot is destroyed
     * with no Dart callback; otherwise the ad is stored, listeners are attached and it is shown,
     * keeping the slot until dismissal.
     */
    private void handleRewardLoaded(UMUnionApi.AdType adType, UMRewardAD adDisplay) {
        synchronized (LOAD_QUEUE_LOCK) {
            if (loadingInstance != this) {
                try {
                    adDisplay.destroy();
                } catch (Throwable t) {
                    Log.w(TAG, "destroy stale reward", t);
                }
                return;
            }
        }
        // True here only when dispose set the flag but had not yet taken the lock, so this
        // instance frees the slot itself and reports aborted.
        if (disposed) {
            try {
                adDisplay.destroy();
            } catch (Throwable t) {
                Log.w(TAG, "destroy reward after dispose", t);
            }
            finishAfterFailureOrSkipShow();
            notifyFlutterFinished(REASON_ABORTED);
            return;
        }
        //缓存当前加载成功的激励广告
        loadedReward = adDisplay;
        //激励广告事件回调
        adDisplay.setAdEventListener(new UMUnionApi.RewardAdListener() {
            @Override
            public void onExposed() {
                log("激励 onExposed");
                notifyFlutterShownOnce();
            }

            @Override
            public void onClicked(View view) {
                log("激励 onClicked");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                log("激励 onError code=" + errorCode + " msg=" + errorMsg);
            }

            // Dismissal is the end signal for a reward ad: loadedReward is cleared and the ad
            // destroyed only if it still holds this ad, then the slot is freed and closed is
            // reported.
            @Override
            public void onDismissed() {
                log("激励 onDismissed");
                boolean owned;
                synchronized (LOAD_QUEUE_LOCK) {
                    owned = loadedReward == adDisplay;
                    if (owned) {
                        loadedReward = null;
                    }
                }
                // The ad is released here unless dispose already took it and released it.
                if (owned) {
                    try {
                        adDisplay.destroy();
                    } catch (Throwable t) {
                        Log.w(TAG, "destroy reward on dismiss", t);
                    }
                }
                finishAfterClose();
                notifyFlutterFinished(REASON_CLOSED);
            }

            // Forwarded on every SDK call with the verify flag and the SDK's map; no once-guard
            // applies, unlike the shown notification.
            @Override
            public void onReward(boolean isVerify, Map<String, Object> extra) {
                log("激励 onReward valid=" + isVerify);
                // 通知 Flutter 激励校验结果
                notifyFlutterReward(isVerify, extra);
            }
        });
        // A throwing show() destroys the ad, clears loadedReward if it still matches, frees the
        // slot and reports show_failed.
        try {
            log("激励加载成功,展示 slot=" + slotId);
            adDisplay.show(activity);
            notifyFlutterShownOnce();
        } catch (Throwable t) {
            Log.e(TAG, "show reward failed", t);
            try {
                adDisplay.destroy();
            } catch (Throwable ignore) {
            }
            synchronized (LOAD_QUEUE_LOCK) {
                if (loadedReward == adDisplay) {
                    loadedReward = null;
                }
            }
            finishAfterFailureOrSkipShow();
            notifyFlutterFinished(REASON_SHOW_FAILED);
        }
    }
    private void finishAfterFailureOrSkipShow() {
        synchronized (LOAD_QUEUE_LOCK) {
            finishRewardSlotLocked();
        }
    }
    private void finishAfterClose() {
        synchronized (LOAD_QUEUE_LOCK) {
            finishRewardSlotLocked();
        }
    }
    /**
     * Lock must be held; a call from an instance that is not the holder is a no-op, so late close
     * or failure paths cannot free a slot another instance now owns.
     */
    private void finishRewardSlotLocked() {
        if (loadingInstance != this) {
            return;
        }
        loadingInstance = null;
        startNextWaitingInstanceLocked();
    }
    private void log(String msg) {
        Log.d(TAG, msg);
    }
    /**
     * Posted to the UI thread, with null as the detail argument.
     */
    private void notifyFlutterFinished(String reason) {
        activity.runOnUiThread(() -> {
            try {
                AdFlutterChannelInvoker.rewardFinished(messenger, slotId, reason, null);
            } catch (Throwable t) {
                Log.w(TAG, "notify Flutter finished failed reason=" + reason, t);
            }
        });
    }
    /**
     * Checked and set under this instance's monitor, so exposure and a successful show() together
     * produce one shown call.
     */
    private void notifyFlutterShownOnce() {
        synchronized (this) {
            if (shownNotifiedToFlutter) {
                return;
            }
            shownNotifiedToFlutter = true;
        }
        activity.runOnUiThread(() -> {
            try {
                AdFlutterChannelInvoker.rewardShown(messenger, slotId);
            } catch (Throwable t) {
                Log.w(TAG, "notify Flutter shown failed", t);
            }
        });
    }
    /**
     * The verify flag and extra map are handed to the invoker as received from the SDK.
     */
    private void notifyFlutterReward(boolean isVerify, Map<String, Object> extra) {
        activity.runOnUiThread(() -> {
            try {
                AdFlutterChannelInvoker.rewardVerify(messenger, slotId, isVerify, extra);
            } catch (Throwable t) {
                Log.w(TAG, "notify Flutter reward failed", t);
            }
        });
    }
}
