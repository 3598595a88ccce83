/*
 * Loads and plays one vertical rewarded video for the reading slot in a full-screen activity, and
 * reports each outcome to Flutter through AdFlutterChannelInvoker. onCreate resolves the slot id
 * from the intent or from app config, waits for the ad SDK to be ready, then creates the loader
 * and requests the ad. AdLoadListener stores the loaded ad, attaches AdLifeListener and
 * DownloadStatusListener to it once, and shows it when the cached callback arrives. AdLifeListener
 * turns show, close, error and reward events into rewardShown, rewardVerify and rewardFinished
 * calls. The activity finishes on SDK failure, load failure or ad close.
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
 * 阅读页卡激励广告（{@link AppAdConfig#rewardCodeId}）。
 * 与任务页卡（{@link CsjTaskRewardVideoActivity}）对称。
 */
public class CsjReadRewardVideoActivity extends Activity {

    /**
     * Log tag shared by the activity and its static nested listeners, which cannot reach the
     * activity's instance fields.
     */
    private static final String TAG = "CsjReadRewardVideoActivity";
    /**
     * Intent extra that names the code slot to load; a missing or empty value falls back to the
     * configured reading slot.
     */
    public static final String EXTRA_VERTICAL_RIT = "vertical_rit";

    /**
     * Set in onCreate before SDK readiness is awaited, so the failure path can already report it.
     */
    private String mVerticalCodeId;
    private TTAdNative mTTAdNative;
    /**
     * Held on the activity while the load is in flight; the listener also keeps the loaded ad
     * until showAd clears it.
     */
    private CsjReadRewardVideoActivity.AdLoadListener mAdLoadListener;

    /**
     * Starts without the slot extra, so getExtraInfo falls back to AppAdConfig.rewardCodeId.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CsjReadRewardVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);
        // Must run before ensureReady, because onFailed reports mVerticalCodeId and onReady's load
        // depends on it.
        getExtraInfo();
        CsjAdSdkManager.ensureReady(this, new CsjAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // Built from the application context, so the loader does not keep a reference to
                // this activity.
                mTTAdNative = TTAdSdk.getAdManager().createAdNative(getApplicationContext());
                loadVerticalRewardAd();
            }

            @Override
            public void onFailed() {
                // Tells Flutter the reward flow ended with reason sdk_not_ready; a null slot is
                // sent as an empty string.
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(),
                        mVerticalCodeId != null ? mVerticalCodeId : "",
                        "sdk_not_ready", null);
                Toast.makeText(CsjReadRewardVideoActivity.this, "广告 SDK 不可用（请确认已同意隐私政策且网络正常）", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void loadVerticalRewardAd() {
        // A null loader ends the activity without sending anything to Flutter.
        if (mTTAdNative == null) {
            finish();
            return;
        }
        // Because getExtraInfo falls back to config, this branch is reached only when the
        // configured slot itself is null or empty.
        if (mVerticalCodeId == null || mVerticalCodeId.isEmpty()) {
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), "",
                    "invalid_slot", null);
            Toast.makeText(this, "代码位为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The invite code becomes the ad's user id; if it is empty, the code only logs a warning
        // and the load still goes ahead.
        String inviteCode = InviteCodeHelper.getInviteCode(this);
        if (TextUtils.isEmpty(inviteCode)) {
            Log.w(TAG, "inviteCode 为空,无法关联激励用户");
        }
        // 竖屏
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mVerticalCodeId)
                .setUserID(inviteCode != null ? inviteCode : "")
                .setRewardName("阅读").setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD).build();
        // Passing true makes the listener show the ad as soon as the cached callback delivers it.
        mAdLoadListener = new CsjReadRewardVideoActivity.AdLoadListener(this, true, mVerticalCodeId, inviteCode);
        // Results arrive asynchronously on AdLoadListener; this path does nothing more until then.
        mTTAdNative.loadRewardVideoAd(adSlot, mAdLoadListener);
    }

    private void getExtraInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            mVerticalCodeId = AppAdConfig.rewardCodeId(this);
            return;
        }
        String rit = intent.getStringExtra(EXTRA_VERTICAL_RIT);
        mVerticalCodeId = (rit == null || rit.isEmpty()) ? AppAdConfig.rewardCodeId(this) : rit;
    }

    /**
     * Attached to each handled ad; it only logs download progress and state changes.
     */
    private static class DownloadStatusListener implements TTAppDownloadListener  {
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
     * Receives the results of one load request; mAd holds the ad between handleAd and showAd.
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
            // Null ids become empty strings, so reports to Flutter never carry a null slot.
            this.mSlotId = slotId == null ? "" : slotId;
            this.mUserId = userId == null ? "" : userId;
        }

        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "Callback --> onError: " + code + ", " + message);
            // The failure is reported before the UI work; a null message is sent as an empty
            // string.
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                    "load_failed", message == null ? "" : message);
            // runOnUiThread runs the toast and finish on the main thread, whichever thread the SDK
            // calls back on. The isFinishing check skips both if the activity is already closing.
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
            // Only prepares the ad; showing waits for the cached callback.
            handleAd(ad);
        }

        @Override
        public void onRewardVideoCached() {
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ad) {
            Log.i(TAG, "Callback --> onRewardVideoCached,自动展示");
            // If onRewardVideoAdLoad has already set mAd, this handleAd call returns at once and
            // showAd plays the stored ad. If no load callback came first, this call stores the ad.
            handleAd(ad);
            if (mShowWhenCached) {
                showAd();
            }
        }

        private void handleAd(TTRewardVideoAd ad) {
            // Prevents listeners from being attached twice when both the load callback and the
            // cached callback deliver an ad.
            if (mAd != null) {
                return;
            }
            mAd = ad;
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
            // Clearing mAd releases this listener's hold on the shown ad, so a later showAd call
            // only logs a warning.
            mAd = null;
        }
    }

    /**
     * Maps the events of one shown ad to Flutter calls tagged with the slot id.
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
            // Sends closed and then ends the activity, which is how a normal viewing returns to
            // the caller.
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
            // Only reports to Flutter; the activity stays open.
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                    "video_error", null);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            // A failed verification sends rewardFinished with reason reward_verify_error; none of
            // the callback's other arguments are forwarded.
            if (!rewardVerify) {
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                        "reward_verify_error", null);
            }
        }

        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            Log.i(TAG, "阅读激励 --> onRewardArrived valid=" + isRewardValid + ", type=" + rewardType + ", extra=" + extraInfo);
            Map<String, Object> extras = new HashMap<>();
            // rewardType "reward" marks this as the reading reward; the task activity sends "task"
            // instead.
            extras.put("rewardType", "reward");
            // The verification result reaches Flutter before the complete event, and complete is
            // sent whether or not isRewardValid is true. Both calls run on the thread the SDK uses
            // for this callback.
            AdFlutterChannelInvoker.rewardVerify(FlutterGlobalMessenger.get(), mSlotId, isRewardValid, extras);
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId, "complete", null);
        }

        @Override
        public void onSkippedVideo() {
            Log.i(TAG, "Callback --> onSkippedVideo");
        }
    }
}
