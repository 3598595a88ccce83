/*
 * Shows GDT rewarded video ads for Flutter through a 1x1 platform view, and serializes every
 * instance through one static queue guarded by LOAD_QUEUE_LOCK so that only one instance owns the
 * loading slot at a time. The constructor queues a load when rewards are enabled. The slot owner
 * waits for SDK readiness, builds a RewardVideoAD with the current invite code as the server-side
 * user id, loads it, and shows it from the load callback. Listener callbacks hop to the UI thread,
 * and each close, error or failure reports a finish reason to Flutter and then hands the slot to
 * the next waiting instance. dispose leaves the slot held only while an ad is already showing.
 */
package com.velvolor.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.velvolor.sdk.config.GdtAdSdkManager;
import com.zennerel.bridge.AdFlutterChannelInvoker;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.config.AdSdkManager;
import com.zennerel.config.AppAdConfig;
import com.zennerel.config.InviteCodeHelper;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 广点通激励视频广告 Android 端实现
 * <p>
 * 广告位配置：{@link AppAdConfig#rewardCodeId(android.content.Context)}。
 * <p>
 * 所有实例共用一个全局加载队列，同一时刻只有一个实例在加载/展示，
 * 关闭或失败后再轮到队列中的下一个。
 * 每次加载都以最新的 inviteCode 作为服务端验证的 userId。
 */
public class GdtRewardVideoPlatformView implements PlatformView {

    public static final String VIEW_TYPE_READ = "gdt_read_reward";

    protected final FrameLayout rootView;
    protected final Activity activity;
    protected final BinaryMessenger messenger;
    protected final String posId;
    protected final String rewardType;
    private final boolean adEnabled;

    private static final String TAG = "GdtRewardVideoPV";

    /**
     * Guards waitingInstances and loadingInstance; methods whose names end in Locked expect the
     * caller to already hold it.
     */
    private static final Object LOAD_QUEUE_LOCK = new Object();

    /**
     * FIFO of instances waiting for the slot; an instance is appended only when another one owns
     * the slot, and it leaves by being polled or by dispose.
     */
    private static final LinkedList<GdtRewardVideoPlatformView> waitingInstances =
            new LinkedList<>();
    /**
     * 当前走 GDT SDK 加载广告的激励槽，释放 GDT 单例加载锁仅认该实例（{@code this}），见 {@link #finishRewardSlotLocked()}。
     */
    private static GdtRewardVideoPlatformView loadingInstance;
    /**
     * Created fresh for each load in doLoadReward and cleared on close, error, failure, or dispose
     * before showing.
     */
    private RewardVideoAD rewardVideoAd;
    /**
     * Set by dispose; the notify methods check it again inside their posted runnables, so nothing
     * reaches Flutter once dispose has run on the UI thread.
     */
    private boolean disposed;
    /** 是否已向 Flutter 通知过奖励 */
    private boolean rewardNotifiedToFlutter;
    /** 是否已在 onADExpose 时通知 Flutter 展示一次 */
    private boolean shownNotifiedToFlutter;
    /**
     * {@code showAD} 成功后为 true；此时 dispose 不释放加载槽，等 onADClose / onError 再释放。
     */
    private boolean adShowing;

    /**
     * Each handled callback is reposted with runOnUiThread, so the handlers and their field
     * updates run on the main thread.
     */
    private final RewardVideoADListener rewardListener = new RewardVideoADListener() {
        @Override
        public void onADLoad() {
            activity.runOnUiThread(GdtRewardVideoPlatformView.this::handleAdLoad);
        }

        @Override
        public void onVideoCached() {

        }

        @Override
        public void onADShow() {
            // 展示结果以 onADExpose 为准
        }

        @Override
        public void onADExpose() {
            activity.runOnUiThread(GdtRewardVideoPlatformView.this::notifyFlutterShownOnce);
        }

        @Override
        public void onADClick() {

        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onReward(Map<String, Object> map) {
            Log.i(TAG, "激励 onReward rewardType=" + rewardType + " map=" + map);
            activity.runOnUiThread(() -> notifyFlutterReward(map));
        }

        @Override
        public void onADClose() {
            activity.runOnUiThread(GdtRewardVideoPlatformView.this::handleAdClose);
        }

        @Override
        public void onError(AdError adError) {
            activity.runOnUiThread(() -> handleError(adError));
        }
    };

    public GdtRewardVideoPlatformView(Activity activity,
                                      Map<String, Object> creationParams,
                                      BinaryMessenger messenger) {
        this(activity, creationParams, messenger, AppAdConfig.rewardCodeId(activity), "reward");
    }

    /**
     * posId comes from the creation params and falls back to fallbackCodeId. The 1x1 root only
     * hosts the platform view. When rewards are disabled nothing is queued and no message is ever
     * sent to Flutter.
     */
    protected GdtRewardVideoPlatformView(Activity activity,
                                         Map<String, Object> creationParams,
                                         BinaryMessenger messenger,
                                         String fallbackCodeId,
                                         String rewardType) {
        this.activity = activity;
        this.messenger = messenger;
        this.posId = GdtCreationParams.posId(creationParams, fallbackCodeId);
        this.rewardType = rewardType;
        rootView = new FrameLayout(activity);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        adEnabled = AdSdkManager.isRewardEnabled(activity);
        if (adEnabled) {
            enqueueLoad();
        }
    }



    /**
     * An empty slot id reports invalid_slot without touching the queue. Otherwise the first caller
     * takes the slot and starts at once, and later callers wait in arrival order.
     */
    private void enqueueLoad() {
        if (TextUtils.isEmpty(posId)) {
            Log.w(TAG, "激励广告位为空");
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
     * Runs with LOAD_QUEUE_LOCK held, either from enqueueLoad or from finishRewardSlotLocked. A
     * disposed owner passes the slot straight on. The readiness callbacks run later without the
     * lock, and both of them go through the UI thread.
     */
    private void startLoadLocked() {
        if (disposed) {
            finishRewardSlotLocked();
            return;
        }
        GdtAdSdkManager.ensureReady(activity, new GdtAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // 切回主线程加载
                activity.runOnUiThread(GdtRewardVideoPlatformView.this::doLoadReward);
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "GDT SDK 未就绪,激励视频失败");
                activity.runOnUiThread(() -> finishAfterFailure("sdk_not_ready", ""));
            }
        });
    }

    /**
     * 每次加载都按最新 inviteCode 新建 {@link RewardVideoAD}，并在 {@code loadAD()} 之前设置服务端验证选项。
     */
    private void doLoadReward() {
        // The instance may have been disposed between readiness and this call; finishAfterFailure
        // then skips Flutter but still frees the slot.
        if (disposed) {
            finishAfterFailure("aborted", "");
            return;
        }

        adShowing = false;
        // 使用最新的 inviteCode 创建验证选项
        String inviteCode = InviteCodeHelper.getInviteCode(activity);
        Log.i(TAG, "获取最新的 inviteCode: " + inviteCode);
        if (TextUtils.isEmpty(inviteCode)) {
            Log.w(TAG, "inviteCode 为空,无法关联激励用户");
        }
        
        // A null invite code becomes an empty user id, and the load still goes ahead.
        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setUserId(inviteCode != null ? inviteCode : "")
                .build();

        // A new ad object per load makes the verification options carry the invite code read just
        // above, and they are set before loadAD.
        rewardVideoAd = new RewardVideoAD(activity, posId, rewardListener, true);
        rewardVideoAd.setServerSideVerificationOptions(options);
        rewardVideoAd.loadAD();
    }

    /** 主线程：GDT 激励广告加载完成，展示 */
    private void handleAdLoad() {
        // Drops load callbacks for an instance that no longer owns the slot. For example, if
        // dispose ran during loading, the slot is already freed and passed on, so this late
        // callback must not show an ad.
        synchronized (LOAD_QUEUE_LOCK) {
            if (loadingInstance != this) {
                Log.w(TAG, "忽略过期激励加载回调");
                return;
            }
        }
        if (disposed) {
            finishAfterFailure("aborted", "");
            return;
        }
        RewardVideoAD ad = rewardVideoAd;
        if (ad == null) {
            finishAfterFailure("load_failed", "null ad");
            return;
        }
        if (!ad.isValid()) {
            rewardVideoAd = null;
            finishAfterFailure("load_failed", "invalid after load");
            return;
        }
        try {
            ad.showAD(activity);
            // Set only after showAD returns; from here on, dispose keeps the slot until onADClose
            // or onError.
            adShowing = true;
        } catch (Throwable t) {
            Log.e(TAG, "showAD failed", t);
            rewardVideoAd = null;
            finishAfterFailure("show_failed", t.getMessage() == null ? "" : t.getMessage());
        }
    }

    /** 主线程：用户关闭广告页 */
    private void handleAdClose() {
        // Reports "closed" with a null detail; whether a reward was sent depends only on onReward.
        rewardVideoAd = null;
        adShowing = false;
        if (!disposed) {
            notifyFlutterFinished("closed", null);
        }
        synchronized (LOAD_QUEUE_LOCK) {
            finishRewardSlotLocked();
        }
    }

    /** 主线程：加载或播出失败 */
    private void handleError(AdError adError) {
        // The detail is "code: message", with an empty message part when the SDK gives none.
        // Errors are reported as load_failed even when they occur during playback.
        int err = adError.getErrorCode();
        String msg = adError.getErrorMsg();
        String line = err + ": " + (msg == null ? "" : msg);
        Log.d(TAG, "onError " + line);
        rewardVideoAd = null;
        adShowing = false;
        if (!disposed) {
            notifyFlutterFinished("load_failed", line);
        }
        synchronized (LOAD_QUEUE_LOCK) {
            finishRewardSlotLocked();
        }
    }

    /** 加载或展示失败：通知 Flutter 收尾 */
    private void finishAfterFailure(String reason, String message) {
        if (!disposed) {
            notifyFlutterFinished(reason, message.isEmpty() ? null : message);
        }
        synchronized (LOAD_QUEUE_LOCK) {
            finishRewardSlotLocked();
        }
    }

    /**
     * Only the current owner can release, so repeated releases such as dispose followed by onError
     * do nothing. The slot is handed directly to the head of the queue, which starts while the
     * lock is still held.
     */
    private void finishRewardSlotLocked() {
        if (loadingInstance != this) {
            return;
        }
        loadingInstance = null;
        GdtRewardVideoPlatformView next = waitingInstances.pollFirst();
        if (next != null) {
            loadingInstance = next;
            next.startLoadLocked();
        }
    }

    private void notifyFlutterFinished(String reason, String detail) {
        // Posted again so the disposed check runs just before sending; channel failures are logged
        // and swallowed.
        activity.runOnUiThread(() -> {
            if (disposed) {
                return;
            }
            try {
                AdFlutterChannelInvoker.rewardFinished(messenger, posId, reason, detail);
            } catch (Throwable t) {
                Log.w(TAG, "notify finished failed reason=" + reason, t);
            }
        });
    }

    /**
     * The flag is checked and set under this instance's monitor, so repeated onADExpose calls send
     * a single rewardShown. The stats ids are null when the ad has already been cleared.
     */
    private void notifyFlutterShownOnce() {
        synchronized (this) {
            if (shownNotifiedToFlutter) {
                return;
            }
            shownNotifiedToFlutter = true;
        }

        final RewardVideoAD ad = rewardVideoAd;
        String idsJson = ad != null ? AdStatsIds.fromGdtExtra(ad.getExtraInfo()) : null;
        activity.runOnUiThread(() -> {
            if (disposed) {
                return;
            }
            try {
                AdFlutterChannelInvoker.rewardShown(messenger, posId, idsJson);
            } catch (Throwable t) {
                Log.w(TAG, "notify shown failed", t);
            }
        });
    }

    /**
     * One reward per instance, and none after dispose. The SDK map is copied and rewardType is
     * added, replacing any key of that name from the SDK. The verification flag is always sent as
     * true.
     */
    private void notifyFlutterReward(Map<String, Object> map) {
        synchronized (this) {
            if (rewardNotifiedToFlutter || disposed) {
                return;
            }
            rewardNotifiedToFlutter = true;
        }
        try {
            // 回调数据整体透传给 Flutter，并附上 rewardType
            Map<String, Object> extra = new HashMap<>();
            if (map != null) {
                extra.putAll(map);
            }
            extra.put("rewardType", rewardType);
            Log.i(TAG, "notifyFlutterReward slot=" + posId + " extra=" + extra);
            AdFlutterChannelInvoker.rewardVerify(messenger, posId, true, extra);
        } catch (Throwable t) {
            Log.w(TAG, "notify reward failed", t);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // Marked first so that pending notify runnables drop their messages.
        disposed = true;
        synchronized (LOAD_QUEUE_LOCK) {
            waitingInstances.remove(this);
            // If this instance owns the slot but nothing is showing yet, the slot is freed now. If
            // showAD already succeeded, onADClose or onError frees it later.
            if (loadingInstance == this && !adShowing) {
                rewardVideoAd = null;
                finishRewardSlotLocked();
            }
        }
    }

    /**
     * Ignores the context and viewId it is given; it builds the base reward view from the stored
     * Activity and the parsed args.
     */
    public static final class Factory extends PlatformViewFactory {
        private final Activity activity;
        private final BinaryMessenger messenger;

        public Factory(Activity activity, BinaryMessenger messenger) {
            super(StandardMessageCodec.INSTANCE);
            this.activity = activity;
            this.messenger = messenger;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            return new GdtRewardVideoPlatformView(
                    activity, GdtCreationParams.parseCreationParams(args), messenger);
        }
    }
}
