// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
// show plays for a moment, then reports completion, the reward (carrying the user id and extra
// info the app set) and the close.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAd {
    public interface RewardVideoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose(float playScale);

        void onAdFailed(String reason);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdSkip(float playScale);

        void onRewardVerify(boolean verify, Map<String, Object> extras);

        void onAdLoaded();
    }

    private final String placeId;
    private final RewardVideoAdListener listener;
    private String userId = "";
    private String extraInfo = "";
    private String requestId;
    private boolean shown;

    public RewardVideoAd(Context context, String placeId, RewardVideoAdListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void load() {
        StubSupport.MAIN.postDelayed(() -> {
            String error = StubSupport.loadError(placeId);
            if (error != null) {
                listener.onAdFailed(error);
                return;
            }
            requestId = StubSupport.requestId(placeId);
            listener.onAdLoaded();
            listener.onVideoDownloadSuccess();
        }, StubSupport.LOAD_MS);
    }

    public boolean isReady() {
        return requestId != null && !shown;
    }

    public void show(Activity activity) {
        if (!isReady()) {
            return;
        }
        shown = true;
        listener.onAdShow();
        StubSupport.MAIN.postDelayed(() -> {
            listener.playCompletion();
            Map<String, Object> extras = new HashMap<>();
            extras.put("userId", userId);
            extras.put("extraInfo", extraInfo);
            extras.put("transId", requestId);
            // Verification is always true here, and no click or skip is ever reported, while the
            // Baidu SDK reports each of these from what happens during playback.
            listener.onRewardVerify(true, extras);
            listener.onAdClose(1f);
        }, StubSupport.SHOW_MS);
    }

    public String getAdDataForKey(String key) {
        return "request_id".equals(key) ? requestId : null;
    }
}
