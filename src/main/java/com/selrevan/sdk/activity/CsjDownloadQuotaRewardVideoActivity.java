/*
 * Plays one portrait rewarded video ad for a download quota and reports each outcome to Flutter
 * through AdFlutterChannelInvoker. The slot id comes from an intent extra or from AppAdConfig.
 * Once CsjAdSdkManager reports the SDK ready, an ad loader is created and the load starts.
 * AdLoadListener keeps the loaded ad, attaches AdLifeListener and DownloadStatusListener, and
 * shows it when it is cached. AdLifeListener turns playback events into Flutter calls and closes
 * the activity on ad close. A single ad can send several rewardFinished reports, for example
 * "complete" from the reward callback and then "closed".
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
 * 下载配额激励广告。
 */
public class CsjDownloadQuotaRewardVideoActivity extends Activity {
    private static final String TAG = "CsjDownloadQuotaRewardVideoActivity";

    /**
     * Intent extra that overrides the configured slot id; start() never sets it, so launches
     * through start() always use AppAdConfig.downloadQuotaRewardCodeId.
     */
    public static final String EXTRA_VERTICAL_RIT = "vertical_rit";

    /**
     * Set by getExtraInfo before the SDK readiness check, so both ready callbacks can read it.
     */
    private String mVerticalCodeId;
    /**
     * Stays null until onReady creates it; loadVerticalRewardAd finishes the activity if it is
     * still null.
     */
    private TTAdNative mTTAdNative;
    /**
     * Replaced on every call to loadVerticalRewardAd; it owns the pending ad until it is shown.
     */
    private AdLoadListener mAdLoadListener;

    /**
     * Passes no extras, so the slot id falls back to the configured download-quota id.
     */
    public static void start(Context context){
        context.startActivity(new Intent(context, CsjDownloadQuotaRewardVideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);
        // Must run before ensureReady, because onFailed reports mVerticalCodeId and onReady's load
        // depends on it.
        getExtraInfo();

        // On failure, reports "sdk_not_ready" with the slot id (or "" when it is null), shows a
        // toast and closes. On success, builds the loader from the application context and starts
        // the load.
        CsjAdSdkManager.ensureReady(this, new CsjAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                mTTAdNative = TTAdSdk.getAdManager().createAdNative(getApplicationContext());
                loadVerticalRewardAd();
            }

            @Override
            public void onFailed() {
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(),
                        mVerticalCodeId != null ? mVerticalCodeId : "", "sdk_not_ready", null);
                Toast.makeText(CsjDownloadQuotaRewardVideoActivity.this,
                        "广告 SDK 不可用（请确认已同意隐私政策且网络正常）", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * The null-loader case finishes without any Flutter report. An empty slot id is reported as
     * "invalid_slot" with "" as the slot.
     */
    private void loadVerticalRewardAd(){
        if(mTTAdNative == null){
            finish();
            return;
        }
        if(mVerticalCodeId == null || mVerticalCodeId.isEmpty()){
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), "", "invalid_slot", null);
            Toast.makeText(this, "代码位为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The invite code is sent to the ad slot as the user id, so the reward can be tied to that
        // user.
        String inviteCode = InviteCodeHelper.getInviteCode(this);
        // An empty code only logs a warning; the load still goes ahead, with "" when the code is
        // null.
        if (TextUtils.isEmpty(inviteCode)) {
            Log.w(TAG, "inviteCode 为空,无法关联激励用户");
        }
        // 竖屏
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mVerticalCodeId)
                .setUserID(inviteCode != null ? inviteCode : "")
                .setRewardName("下载配额")
                .setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        // Passing true makes the listener play the ad as soon as it is cached.
        mAdLoadListener = new AdLoadListener(this, true, mVerticalCodeId, inviteCode);
        // Returns at once; the result arrives through AdLoadListener's callbacks.
        mTTAdNative.loadRewardVideoAd(adSlot, mAdLoadListener);
    }

    /**
     * Falls back to the configured id when the intent is null, or when the extra is null or empty.
     */
    private void getExtraInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            this.mVerticalCodeId = AppAdConfig.downloadQuotaRewardCodeId(this);
            return;
        }
        String vr = intent.getStringExtra(EXTRA_VERTICAL_RIT);
        this.mVerticalCodeId = (vr != null && !vr.isEmpty()) ? vr : AppAdConfig.downloadQuotaRewardCodeId(this);
    }

    /**
     * Holds at most one ad at a time in mAd and decides when it is shown.
     */
    private static class AdLoadListener implements TTAdNative.RewardVideoAdListener {

        private final Activity mActivity;
        private final boolean mShowWhenCached;
        private final String mSlotId;
        private final String mUserId;
        /**
         * The ad waiting to be shown; cleared after it is shown, so showAd cannot play it twice.
         */
        private TTRewardVideoAd mAd;

        AdLoadListener(Activity activity, boolean showWhenCached, String slotId, String userId) {
            mActivity = activity;
            mShowWhenCached = showWhenCached;
            mSlotId = slotId != null ? slotId : "";
            mUserId = userId != null ? userId : "";
        }

        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "配额激励 --> onError: " + code + ", " + message);
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId,
                    "load_failed", message != null ? message : "");
            mActivity.runOnUiThread(() -> {
                if (!mActivity.isFinishing()) {
                    Toast.makeText(mActivity, "广告获取失败", Toast.LENGTH_SHORT).show();
                    mActivity.finish();
                }
            });
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
            Log.i(TAG, "配额激励 --> onRewardVideoAdLoad");
            handleAd(ttRewardVideoAd);
        }

        @Override
        public void onRewardVideoCached() {
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            Log.i(TAG, "配额激励 --> onRewardVideoCached,自动展示");
            handleAd(ttRewardVideoAd);
            if (mShowWhenCached) {
                showAd();
            }
        }

        /**
         * The first ad wins; later ads are ignored while mAd is set. The stats ad id is taken from
         * the ad's media extra info.
         */
        private void handleAd(TTRewardVideoAd ttRewardVideoAd) {
            if (mAd != null) {
                return;
            }
            mAd = ttRewardVideoAd;
            mAd.setRewardAdInteractionListener(
                    new AdLifeListener(mActivity, mSlotId, mUserId,
                            AdStatsIds.fromCsjMediaExtra(mAd.getMediaExtraInfo())));
            mAd.setDownloadListener(new DownloadStatusListener());
        }

        /**
         * A call with no stored ad only logs a warning.
         */
        void showAd() {
            if (mAd == null) {
                Log.w(TAG, "showAd: mAd == null");
                return;
            }
            mAd.showRewardVideoAd(mActivity);
            mAd = null;
        }

    }

    /**
     * Only logs. The first long is logged as the total and the second as the current amount.
     */
    private static class DownloadStatusListener implements TTAppDownloadListener {

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d(TAG, "onDownloadActive total=" + totalBytes +", curr=" +currBytes);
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

        @Override
        public void onIdle() {

        }

    }

    /**
     * Reports show, video error, reward and close to Flutter; only onAdClose finishes the
     * activity.
     */
    private static class AdLifeListener implements TTRewardVideoAd.RewardAdInteractionListener{

        private final Activity mActivity;
        private final String mSlotId;
        private final String mUserId;
        /**
         * Can be whatever AdStatsIds returned; it is passed as-is to rewardShown.
         */
        private final String mAdId;

        AdLifeListener(Activity activity, String slotId, String userId, String adId) {
            mActivity = activity;
            mSlotId = slotId != null ? slotId : "";
            mUserId = userId != null ? userId : "";
            mAdId = adId;
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "配额激励 --> 配额激励 show");
            AdFlutterChannelInvoker.rewardShown(FlutterGlobalMessenger.get(), mSlotId, mAdId);
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d(TAG, "配额激励 --> 配额激励 bar click");
        }

        @Override
        public void onAdClose() {
            Log.d(TAG, "配额激励 --> 配额激励 close");
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId, "closed", null);
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
        }

        @Override
        public void onVideoComplete() {
            Log.d(TAG, "配额激励 --> 配额激励 complete");
        }

        @Override
        public void onVideoError() {
            Log.e(TAG, "配额激励 --> 配额激励 error");
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId, "video_error", null);
        }



        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            if (!rewardVerify) {
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId, "reward_verify_error", null);
            }
        }

        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            Log.i(TAG, "配额激励 --> onRewardArrived valid=" + isRewardValid + ", userId=" + mUserId
                    + ", type=" + rewardType + ", extra=" + extraInfo);
            mActivity.runOnUiThread(() -> {
                Map<String, Object> extra = new HashMap<>();
                extra.put("rewardType", "download");
                AdFlutterChannelInvoker.rewardVerify(FlutterGlobalMessenger.get(), mSlotId, isRewardValid, extra);
                AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId, "complete", null);
            });
        }

        @Override
        public void onSkippedVideo() {
            Log.i(TAG, "Callback --> onSkippedVideo");
        }

    }
}
