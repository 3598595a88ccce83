/*
 * Loads and plays one vertical rewarded video for the task slot and reports its lifecycle to
 * Flutter through AdFlutterChannelInvoker. onCreate reads the slot from the intent or from task
 * config, waits for CsjAdSdkManager to report readiness, then builds the loader and requests the
 * ad. AdLoadListener stores the first delivered ad, attaches the interaction and download
 * listeners, and shows the ad once the cached callback fires. AdLifeListener reports show, close,
 * video error and reward arrival, posting the reward reports to the main thread. Every failure
 * path and the ad's close end the activity.
 */
package com.selrevan.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.tornetra.miaosao.R;
import com.zennerel.bridge.AdFlutterChannelInvoker;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.FlutterGlobalMessenger;
import com.zennerel.config.AppAdConfig;
import com.zennerel.config.InviteCodeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the task reward ad; its finish on close returns control to the screen that started it.
 */
public class CsjTaskRewardVideoActivity extends Activity {

    private static final String TAG = "CsjTaskRewardVideoActivity";

    /**
     * Optional slot override read by getExtraInfo; empty or absent means the task slot from
     * AppAdConfig.
     */
    public static final String EXTRA_VERTICAL_RIT = "vertical_rit";

    /**
     * Resolved before the SDK wait begins, so both the ready path and the failure path can use it.
     */
    private String mVerticalCodeId;

    private TTAdNative mTTAdNative;
    /**
     * Kept while the request is pending; the listener owns the loaded ad until showAd hands it to
     * the SDK.
     */
    private CsjTaskRewardVideoActivity.AdLoadListener mAdLoadListener;

    /**
     * No slot extra is set here, so the configured task slot is used.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CsjTaskRewardVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);
        // Runs first so that onFailed can report the slot id it is about to need.
        getExtraInfo();
        CsjAdSdkManager.ensureReady(this, new CsjAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // Created from the application context rather than the activity, then used
                // immediately for the load.
                mTTAdNative = TTAdSdk.getAdManager().createAdNative(getApplicationContext());
                loadVerticalRewardAd();
            }
            @Override
            public void onFailed() {
                // Reports sdk_not_ready to Flutter before the toast and finish, substituting ""
                // for a null slot.
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(),
                        mVerticalCodeId != null ? mVerticalCodeId : "",
                        "sdk_not_ready", null);
                Toast.makeText(CsjTaskRewardVideoActivity.this, "广告 SDK 不可用（请确认已同意隐私政策且网络正常）", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * 加载竖版激励视频
     */
    private void loadVerticalRewardAd() {
        // If the loader is missing, the activity closes without a Flutter report.
        if (mTTAdNative == null) {
            finish();
            return;
        }
        // Only an empty or null configured task slot reaches this branch, since getExtraInfo
        // already replaced a blank extra.
        if (mVerticalCodeId == null || mVerticalCodeId.isEmpty()) {
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), "",
                    "invalid_slot", null);
            Toast.makeText(this, "代码位为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // RewardVideoAd 广告类型,验证服务器回调,用于标识用户,关联身份,回调验证的时候回传即可
        String inviteCode = InviteCodeHelper.getInviteCode(this);
        // Logs the invite code in full before it is used as the user id of the ad slot.
        Log.i(TAG, "获取最新的 inviteCode: " + inviteCode);
        // An empty code is only logged; the slot is still built, with "" in place of null.
        if(TextUtils.isEmpty(inviteCode)) {
            Log.w(TAG, "inviteCode 为空,无法关联激励用户");
        }

        // 竖屏
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mVerticalCodeId)
                .setUserID(inviteCode != null ? inviteCode : "")
                .setRewardName("任务").setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD).build();

        // showWhenCached is true, so the ad plays as soon as onRewardVideoCached delivers it.
        mAdLoadListener = new CsjTaskRewardVideoActivity.AdLoadListener(this, true, mVerticalCodeId, inviteCode);
        mTTAdNative.loadRewardVideoAd(adSlot, mAdLoadListener);
    }

    private void getExtraInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            mVerticalCodeId = AppAdConfig.taskRewardCodeId(this);
            return;
        }
        String rit = intent.getStringExtra(EXTRA_VERTICAL_RIT);
        mVerticalCodeId = (rit == null || rit.isEmpty()) ? AppAdConfig.taskRewardCodeId(this) : rit;
    }

    /**
     * Logs the download progress of ads that offer an app download; it holds no state.
     */
    private static class DownloadStatusListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            // 若有更新状态的按钮，可在此还原
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "onDownloadActive total=" + totalBytes + ", curr=" + currBytes);
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "onDownloadPaused");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "onDownloadFailed");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d(TAG, "onDownloadFinished");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d(TAG, "onInstalled");
        }
    }

    /**
     * Handles the result of the single load request issued by loadVerticalRewardAd.
     */
    private static class AdLoadListener implements TTAdNative.RewardVideoAdListener {
        private final Activity mActivity;
        private final boolean mShowWhenCached;
        private final String mSlotId;
        private final String mUserId;
        private TTRewardVideoAd mAd;

        AdLoadListener(Activity activity, boolean showWhenCached, String slotId, String userId) {
            this.mActivity = activity;
            this.mShowWhenCached = showWhenCached;
            // Nulls are normalised to "", so the Flutter calls below always carry a string slot.
            this.mSlotId = slotId == null ? "" : slotId;
            this.mUserId = userId == null ? "" : userId;
        }


        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "Callback --> onError: " + code + ", " + message);
            // Load failure goes to Flutter first, with a null message sent as "".
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                    "load_failed", message == null ? "" : message);
            // Posting to the UI thread lets the toast and finish run safely from any SDK callback
            // thread; isFinishing stops a second finish.
            mActivity.runOnUiThread(() -> {
                if (!mActivity.isFinishing()) {
                    Toast.makeText(mActivity, "广告获取失败", Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }
            });
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            Log.i(TAG, "Callback --> onRewardVideoAdLoad");
            // Stores the ad and wires its listeners, but does not show it.
            handleAd(ad);
        }

        @Override
        public void onRewardVideoCached() {
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
            Log.i(TAG, "Callback --> onRewardVideoCached,自动展示");
            // When a load callback already stored an ad, handleAd returns immediately and showAd
            // plays that stored ad.
            handleAd(ad);
            if (mShowWhenCached) {
                showAd();
            }
        }

        private void handleAd(TTRewardVideoAd ad) {
            if (mAd != null) {
                // mAd 不为空，说明已经处理过一次，不再处理
                return;
            }
            mAd = ad;
            // The media extra info is turned into an ad id once, here, for the rewardShown report.
            mAd.setRewardAdInteractionListener(new AdLifeListener(mActivity, mSlotId, mUserId,
                    AdStatsIds.fromCsjMediaExtra(mAd.getMediaExtraInfo())));
            mAd.setDownloadListener(new DownloadStatusListener());
        }

        void showAd() {
            if (mAd == null) {
                Log.w(TAG, "showAd: mAd == null");
                return;
            }
            mAd.showRewardVideoAd(mActivity);
            // Dropping the reference means a repeated showAd only logs a warning.
            mAd = null;
        }
    }

    /**
     * Turns the events of one displayed ad into Flutter reports for the task slot.
     */
    private static class AdLifeListener implements TTRewardVideoAd.RewardAdInteractionListener {
        private final Activity mActivity;
        private final String mSlotId;
        private final String mUserId;
        private final String mAdId;

        AdLifeListener(Activity activity, String slotId, String userId, String adId) {
            this.mActivity = activity;
            this.mSlotId = slotId == null ? "" : slotId;
            this.mUserId = userId == null ? "" : userId;
            this.mAdId = adId;
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "Callback --> rewardVideoAd show");
            AdFlutterChannelInvoker.rewardShown(FlutterGlobalMessenger.get(), mSlotId, mAdId);
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d(TAG, "Callback --> rewardVideoAd bar click");
        }

        @Override
        public void onAdClose() {
            Log.d(TAG, "Callback --> rewardVideoAd close");
            // A close always reports closed and, unless the activity is already finishing, ends
            // it.
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                    "closed", null);
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
        }

        @Override
        public void onVideoComplete() {
            Log.d(TAG, "Callback --> rewardVideoAd complete");
        }

        @Override
        public void onVideoError() {
            Log.e(TAG, "Callback --> rewardVideoAd error");
            // Sends video_error; closing is left to onAdClose.
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                    "video_error", null);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            // A failed verification reports reward_verify_error without passing on any of the
            // callback's other values.
            if (!rewardVerify) {
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                        "reward_verify_error", null);
            }
        }

        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            Log.i(TAG, "任务激励 --> onRewardArrived valid=" + isRewardValid + ", type=" + rewardType + ", extra=" + extraInfo);
            // 在主线程上回调 Dart
            mActivity.runOnUiThread(() -> {
                // Both reports are built and sent inside one posted block, so Flutter receives
                // verify before complete on the main thread.
                Map<String, Object> extras = new HashMap<>();
                // rewardType "task" separates this reward from the reading activity's "reward".
                extras.put("rewardType", "task");
                AdFlutterChannelInvoker.rewardVerify(FlutterGlobalMessenger.get(), mSlotId,
                        isRewardValid, extras);
                // Sent after rewardVerify whether isRewardValid is true or false.
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                        "complete", null);
            });
        }

        @Override
        public void onSkippedVideo() {
            Log.i(TAG, "Callback --> onSkippedVideo");
        }
    }
}
