/*
 * Plays one portrait rewarded video ad that grants the "adFree" reward and reports each stage to
 * Flutter through AdFlutterChannelInvoker. onCreate reads the slot id from an intent extra or from
 * AppAdConfig.pureRewardCodeId. It then waits for CsjAdSdkManager, creates the loader and calls
 * loadVerticalRewardAd. AdLoadListener stores the first ad delivered, attaches the interaction and
 * download listeners, and plays the ad when it is cached. AdLifeListener forwards show, error,
 * reward and close events, and closing the ad ends the activity.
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
 * 纯净激励广告。
 */
public class CsjPureRewardVideoActivity extends Activity {
    private static final String TAG = "CsjPureRewardVideoActivity";

    /**
     * Optional intent extra with a slot id; when it is missing or empty, the configured
     * pure-reward id is used.
     */
    public static final String EXTRA_VERTICAL_RIT = "vertical_rit";

    /**
     * Filled by getExtraInfo in onCreate, before any SDK callback can read it.
     */
    private String mVerticalCodeId;
    /**
     * Null until onReady; a null loader makes loadVerticalRewardAd close the activity without a
     * report.
     */
    private TTAdNative mTTAdNative;
    /**
     * Reassigned on each load; this listener carries the ad from load to show.
     */
    private AdLoadListener mAdLoadListener;

    /**
     * Starts without extras, so getExtraInfo always takes the configured id for this path.
     */
    public static void start(Context context){
        context.startActivity(new Intent(context, CsjPureRewardVideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);
        // Has to run before ensureReady, since onFailed reports the slot id.
        getExtraInfo();

        // onFailed sends "sdk_not_ready" and closes. onReady builds the loader from the
        // application context, which does not hold this activity, and then loads.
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
                Toast.makeText(CsjPureRewardVideoActivity.this,
                        "广告 SDK 不可用（请确认已同意隐私政策且网络正常）", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * An empty slot id is reported as "invalid_slot" with "" as the slot, followed by a toast and
     * finish.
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

        // Used as the ad slot's user id; when it is null, "" is sent instead.
        String inviteCode = InviteCodeHelper.getInviteCode(this);
        // A missing code is only logged; the ad is still requested.
        if (TextUtils.isEmpty(inviteCode)) {
            Log.w(TAG, "inviteCode 为空,无法关联激励用户");
        }
        // 竖屏
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mVerticalCodeId)
                .setUserID(inviteCode != null ? inviteCode : "")
                .setRewardName("纯净")
                .setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        // The true flag makes the cached callback play the ad right away.
        mAdLoadListener = new AdLoadListener(this, true, mVerticalCodeId, inviteCode);
        // Asynchronous; the outcome is delivered to mAdLoadListener.
        mTTAdNative.loadRewardVideoAd(adSlot, mAdLoadListener);
    }

    /**
     * A null intent, or a null or empty extra, resolves to AppAdConfig.pureRewardCodeId.
     */
    private void getExtraInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            this.mVerticalCodeId = AppAdConfig.pureRewardCodeId(this);
            return;
        }
        String vr = intent.getStringExtra(EXTRA_VERTICAL_RIT);
        this.mVerticalCodeId = (vr != null && !vr.isEmpty()) ? vr : AppAdConfig.pureRewardCodeId(this);
    }

    /**
     * Keeps one pending ad and plays it on the cached callback.
     */
    private static class AdLoadListener implements TTAdNative.RewardVideoAdListener {

        private final Activity mActivity;
        /**
         * Always true as this activity builds it.
         */
        private final boolean mShowWhenCached;
        private final String mSlotId;
        private final String mUserId;
        /**
         * Non-null only between handleAd and showAd.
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
            Log.e(TAG, "Callback --> onError: " + code + ", " + message);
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
            Log.i(TAG, "Callback --> onRewardVideoAdLoad");
            handleAd(ttRewardVideoAd);
        }

        @Override
        public void onRewardVideoCached() {
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            Log.i(TAG, "Callback --> onRewardVideoCached,自动展示");
            handleAd(ttRewardVideoAd);
            if (mShowWhenCached) {
                showAd();
            }
        }

        /**
         * Ads after the first are ignored until showAd clears mAd. AdStatsIds derives the reported
         * ad id from the media extra info.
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
         * Clears mAd after showing, so a repeat call only logs.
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
     * Logs download events only and changes no state.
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
     * Translates playback callbacks into Flutter reports for this slot.
     */
    private static class AdLifeListener implements TTRewardVideoAd.RewardAdInteractionListener{

        private final Activity mActivity;
        private final String mSlotId;
        private final String mUserId;
        /**
         * The id from AdStatsIds, forwarded to rewardShown when the ad appears.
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
            AdFlutterChannelInvoker.rewardFinished(FlutterGlobalMessenger.get(), mSlotId, "closed", null);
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
            Log.i(TAG, "纯净激励 --> onRewardArrived valid=" + isRewardValid + ", type=" + rewardType + ", extra=" + extraInfo);
            mActivity.runOnUiThread(() -> {
                Map<String, Object> extra = new HashMap<>();
                extra.put("rewardType", "adFree");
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
