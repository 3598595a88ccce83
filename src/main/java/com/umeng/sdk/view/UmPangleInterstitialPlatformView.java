/*
 * Shows one interstitial ad on behalf of a Flutter platform view whose only visible part is an
 * empty 1x1 container. Construction resolves the slot id and then joins a queue shared by every
 * instance of the class. Only one instance holds the load slot at a time, and it keeps the slot
 * from the load request through display until the ad is closed, fails or the view is disposed. The
 * oldest waiting instance then starts. SDK callbacks are moved to the UI thread, and results go to
 * Dart over a method channel as "finished" calls carrying a reason, plus at most one "shown" call.
 */
package com.umeng.sdk.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.zennerel.config.AppAdConfig;
import com.umeng.sdk.config.UmAdSdkManager;
import com.umeng.sdk.utils.UmUtils;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

//插屏广告:通过创建参数传入当前的codeId/slotId
public class UmPangleInterstitialPlatformView implements PlatformView {
    /**
     * Creation-parameter keys: codeId wins when it is non-empty, and slotId is read only as a
     * fallback.
     */
    public static final String PARAM_CODE_ID = "codeId";
    public static final String PARAM_SLOT_ID = "slotId";

    /**
     * Method names invoked on the Dart side of the callback channel.
     */
    public static final String CALLBACK_METHOD_FINISHED = "finished";
    public static final String CALLBACK_METHOD_SHOWN = "shown";

    /**
     * Values sent as the "reason" argument of a finished call, each naming the path that ended the
     * ad, e.g. invalid_slot when no id could be resolved at all.
     */
    public static final String REASON_CLOSED = "closed";
    public static final String REASON_ABORTED = "aborted";
    public static final String REASON_LOAD_FAILED = "load_failed";
    public static final String REASON_SHOW_FAILED = "show_failed";
    public static final String REASON_INVALID_SLOT = "invalid_slot";

    private static final String TAG = "PangleInterstitialPV";
    /**
     * Guards the two static queue fields below and also loadedDisplay; because the queue is
     * static, loads are serialised across every instance of this view in the process.
     */
    private static final Object LOAD_QUEUE_LOCK = new Object();
    private static final LinkedList<UmPangleInterstitialPlatformView> waitingInstances = new LinkedList<>();
    /**
     * The instance currently holding the load/show slot, or null when it is free; after a
     * successful load it stays set until the ad is closed, showing fails or the view is disposed.
     */
    private static UmPangleInterstitialPlatformView loadingInstance;

    private final MethodChannel flutterInterstitialChannel;//Java -> Dart 返回结果/状态
    private final FrameLayout rootView;//空容器,仅作占位给 Flutter
    private final Activity activity;
    private final String slotId;//最终使用的有效 slotId(已做容错处理)
    private boolean disposed;//Flutter 侧关闭页面 / dispose 时调用.用来在异步回调中立即判断，避免“销毁后操作”和“竞态崩溃”;
    private boolean shownNotifiedToFlutter;//onExposed 和 show() 成功都可能触发 .只通知 Flutter 一次 shown
    private UMUnionApi.AdDisplay loadedDisplay;//加载成功后的广告实例.在 dispose() 中需要 destroy()

    /**
     * Resolves the slot id in the order codeId, slotId, then AppAdConfig.interstitialCodeId when
     * both are empty. The SDK is initialised before queueing because the request can start
     * synchronously inside enqueueInterstitialLoad.
     */
    public UmPangleInterstitialPlatformView(Activity activity, Map<String, Object> creationParams, BinaryMessenger messenger) {
        this.activity = activity;
        this.flutterInterstitialChannel = new MethodChannel(messenger, "com.zennerel/interstitial_callback");
        String codeId = UmUtils.getStringParam(creationParams, PARAM_CODE_ID, "");
        String legacySlotId = UmUtils.getStringParam(creationParams, PARAM_SLOT_ID, "");
        String preferredSlotId = TextUtils.isEmpty(codeId) ? legacySlotId : codeId;
        this.slotId = TextUtils.isEmpty(preferredSlotId) ? AppAdConfig.interstitialCodeId(activity) : preferredSlotId;
        this.rootView = new FrameLayout(activity);
        // A 1x1 size keeps the placeholder from taking layout space; the ad is shown through the
        // SDK with the activity, not added to this container.
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        this.rootView.setPadding(0, 0, 0, 0);

        UmAdSdkManager.initIfNeeded(activity);
        enqueueInterstitialLoad();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Works at any point in the queue lifecycle: a waiting instance is simply dropped, and a slot
     * holder hands the slot to the next waiter. A loaded ad is taken out under the lock and
     * destroyed after the lock is released. No finished callback is sent from here.
     */
    @Override
    public void dispose() {
        // Set first, so a load result or a queued start that is still in flight sees it and skips
        // showing.
        disposed = true;
        UMUnionApi.AdDisplay displayToDestroy;
        synchronized (LOAD_QUEUE_LOCK) {
            waitingInstances.remove(this);
            if (loadingInstance == this) {
                loadingInstance = null;
                startNextWaitingInstanceLocked();
            }
            displayToDestroy = loadedDisplay;
            loadedDisplay = null;
        }
        // 已加载的广告：释放 SDK 持有引用
        if (displayToDestroy != null) {
            try {
                displayToDestroy.destroy();
            } catch (Throwable t) {
                Log.w(TAG, "destroy display on dispose", t);
            }
        }
    }

    //插屏广告队列同一时刻只允许一个插屏广告加载,其余排队等待
    private void enqueueInterstitialLoad() {
        if (TextUtils.isEmpty(slotId)) {
            log("codeId / slotId 为空且默认位无效,无法请求插屏");
            notifyFlutterFinished(REASON_INVALID_SLOT);
            return;
        }

        //synchronized触发后会用同一把锁 LOAD_QUEUE_LOCK只允许当前这个线程进入这个代码块否则继续等待
        synchronized (LOAD_QUEUE_LOCK) {
            if (loadingInstance == null) {
                //当前== 为空表示 当前没有其他广告在请求
                loadingInstance = this;
                startInterstitialRequestLocked();
            } else {
                //当前有广告位占用了广告队列
                waitingInstances.addLast(this);
            }
        }
    }

    /**
     * Caller must hold LOAD_QUEUE_LOCK with loadingInstance already cleared; the slot goes
     * straight to the oldest waiter. If that waiter is already disposed, its start releases the
     * slot again and recurses, so disposed entries are passed over until a live one is found or
     * the queue is empty.
     */
    private void startNextWaitingInstanceLocked() {
        UmPangleInterstitialPlatformView next = waitingInstances.pollFirst();
        if (next != null) {
            loadingInstance = next;
            next.startInterstitialRequestLocked();
        }
    }

    //插屏广告必须已入队成为 loadingInstance,同一时刻仅一个插屏实例持有 loadingInstance
    private void startInterstitialRequestLocked() {
        // 入队后若已 dispose.跳过广告请求,释放插屏槽并继续加载下一个
        if (disposed) {
            finishInterstitialSlotLocked();
            return;
        }
        UMAdConfig config = new UMAdConfig.Builder().setSlotId(slotId).build();
        UMUnionSdk.getApi().loadInterstitialAd(activity, config, new UMUnionApi.AdLoadListener<UMUnionApi.AdDisplay>() {
            @Override
            public void onSuccess(UMUnionApi.AdType adType, UMUnionApi.AdDisplay adDisplay) {
                activity.runOnUiThread(() -> handleInterstitialLoaded(adType, adDisplay));
            }

            @Override
            public void onFailure(UMUnionApi.AdType adType, String errorMsg) {
                log("插屏加载失败 slot=" + slotId + " type=" + adType + " msg=" + errorMsg);
                activity.runOnUiThread(() -> {
                    // The slot is released before Dart is told, so the next queued instance can
                    // start loading at once.
                    finishAfterFailureOrSkipShow();
                    notifyFlutterFinished(REASON_LOAD_FAILED);
                });
            }
        });
    }

    /**
     * Runs on the UI thread. An ad that arrives after this instance lost the slot, for instance
     * because dispose already handed it on, is destroyed with no Dart callback. Otherwise the ad
     * is kept, listeners are attached and it is shown, while the slot stays held until the close
     * listener releases it.
     */
    private void handleInterstitialLoaded(UMUnionApi.AdType adType, UMUnionApi.AdDisplay adDisplay) {
        // 加载成功：当前插屏是否仍是加载队列的占用者
        synchronized (LOAD_QUEUE_LOCK) {
            if (loadingInstance != this) {
                // 非当前占用者不展示广告,并且销毁广告对象
                try {
                    adDisplay.destroy();
                } catch (Throwable t) {
                    Log.w(TAG, "destroy stale display", t);
                }
                return;
            }
        }

        //检测是否已经dispose当前插屏
        if (disposed) {
            try {
                adDisplay.destroy();
            } catch (Throwable t) {
                Log.w(TAG, "destroy display after dispose", t);
            }
            finishAfterFailureOrSkipShow();
            notifyFlutterFinished(REASON_ABORTED);
            return;
        }

        //记录当前处理的插屏广告实例
        loadedDisplay = adDisplay;
        //插屏广告关闭回调
        adDisplay.setAdCloseListener(type -> {
            log("插屏关闭 type=" + type);
            boolean owned;
            synchronized (LOAD_QUEUE_LOCK) {
                //确认关闭的是本次插屏
                owned = loadedDisplay == adDisplay;
                if (owned) {
                    loadedDisplay = null;
                }
            }
            // 关闭后释放广告；dispose 已取走的由 dispose 释放
            if (owned) {
                try {
                    adDisplay.destroy();
                } catch (Throwable t) {
                    Log.w(TAG, "destroy display on close", t);
                }
            }
            finishAfterClose();
            notifyFlutterFinished(REASON_CLOSED);
        });
        //插屏广告曝光/点击/错误回调
        adDisplay.setAdEventListener(new UMUnionApi.AdEventListener() {
            @Override
            public void onExposed() {
                log("onExposed");
                // Both exposure and a successful show() count as shown; the once-guard turns them
                // into a single Dart call.
                notifyFlutterShownOnce();
            }

            @Override
            public void onClicked(View view) {
                log("onClicked");
            }

            @Override
            public void onError(int code, String message) {
                log("onError code=" + code + " message=" + message);
            }
        });

        // If show() throws, the ad is destroyed, the field is cleared and the slot is released, in
        // that order, before Dart gets show_failed.
        try {
            log("插屏加载成功,展示 slot=" + slotId);
            adDisplay.show(activity);
            notifyFlutterShownOnce();
        } catch (Throwable t) {
            Log.e(TAG, "show interstitial failed", t);
            try {
                adDisplay.destroy();
            } catch (Throwable ignore) {
            }
            synchronized (LOAD_QUEUE_LOCK) {
                if (loadedDisplay == adDisplay) {
                    loadedDisplay = null;
                }
            }
            finishAfterFailureOrSkipShow();
            notifyFlutterFinished(REASON_SHOW_FAILED);
        }
    }

    //加载失败或者展示失败时执行
    private void finishAfterFailureOrSkipShow() {
        synchronized (LOAD_QUEUE_LOCK) {
            finishInterstitialSlotLocked();
        }
    }
    //关闭广告
    private void finishAfterClose() {
        synchronized (LOAD_QUEUE_LOCK) {
            finishInterstitialSlotLocked();
        }
    }

    //级联执行加载队列
    private void finishInterstitialSlotLocked() {
        if (loadingInstance != this) {
            return;
        }
        loadingInstance = null;
        startNextWaitingInstanceLocked();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }
    //通知flutter端广告结束
    private void notifyFlutterFinished(String reason) {
        final Map<String, Object> args = new HashMap<>();
        args.put("reason", reason);
        args.put("slotId", slotId);
        args.put("detail", "");

        // 切主线程安全调用 Flutter
        activity.runOnUiThread(() -> {
            try {
                flutterInterstitialChannel.invokeMethod(
                        CALLBACK_METHOD_FINISHED,
                        args,
                        new IgnoredResult()
                );
            } catch (Throwable t) {
                // Flutter 未绑定 / 通道异常：吞异常，防止崩溃
                Log.w(TAG, "notify Flutter finished failed reason=" + reason, t);
            }
        });
    }
    /**
     * Reply handler that discards whatever Dart answers, including errors and a missing handler.
     */
    private static final class IgnoredResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {}

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {}

        @Override
        public void notImplemented() {}
    }

    //广告展示成功后通知flutter
    private void notifyFlutterShownOnce() {
        synchronized (this) {
            if (shownNotifiedToFlutter) {
                return;
            }
            shownNotifiedToFlutter = true;
        }
        activity.runOnUiThread(() -> {
            try {
                Map<String, Object> args = new HashMap<>();
                args.put("slotId", slotId);
                flutterInterstitialChannel.invokeMethod(CALLBACK_METHOD_SHOWN, args, new IgnoredResult());
            } catch (Throwable t) {
                Log.w(TAG, "notify Flutter shown failed", t);
            }
        });
    }

}
