// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
// show plays for a moment, then reports completion, the reward verification, the reward (with the
// slot's user id and reward name in its extra info) and the close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class TTRewardVideoAd extends StubAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showRewardVideoAd(Activity activity) {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        listener.onAdShow();
        main.postDelayed(() -> {
            listener.onVideoComplete();
            Bundle extra = new Bundle();
            extra.putString("user_id", slot.getUserID());
            extra.putString("reward_name", slot.getRewardName());
            listener.onRewardVerify(true, 1, slot.getRewardName(), 0, "");
            listener.onRewardArrived(true, 0, extra);
            listener.onAdClose();
        }, SHOW_MS);
    }
}
