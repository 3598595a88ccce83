// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
// showAD plays for a moment, then reports completion, the reward (carrying the verification
// user id and the position id) and the close.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private ServerSideVerificationOptions options = new ServerSideVerificationOptions();
    private Map<String, Object> extra;
    private boolean valid;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAD() {
        GDTAdSdk.mainHandler().post(() -> {
            AdError error = GDTAdSdk.loadError(posId);
            if (error != null) {
                listener.onError(error);
                return;
            }
            extra = GDTAdSdk.extraInfo(posId);
            valid = true;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return valid;
    }

    public void showAD(Activity activity) {
        if (!valid) {
            throw new IllegalStateException("no valid ad to show");
        }
        valid = false;
        listener.onADShow();
        listener.onADExpose();
        GDTAdSdk.mainHandler().postDelayed(() -> {
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", extra.get("request_id"));
            reward.put("userId", options.getUserId());
            reward.put("posId", posId);
            listener.onReward(reward);
            listener.onADClose();
        }, GDTAdSdk.SHOW_MS);
    }

    public Map<String, Object> getExtraInfo() {
        return extra;
    }
}
