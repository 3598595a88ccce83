// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
package com.umeng.union.api;

import android.app.Activity;
import android.view.View;

import com.umeng.union.UMRewardAD;

import java.util.Map;

public interface UMUnionApi {
    enum AdType {
        SPLASH, FEED, NATIVE_BANNER, INTERSTITIAL, REWARD
    }

    interface AdLoadListener<T> {
        void onSuccess(AdType adType, T ad);

        void onFailure(AdType adType, String message);
    }

    interface AdEventListener {
        void onExposed();

        void onClicked(View view);

        void onError(int code, String message);
    }

    interface SplashAdListener extends AdEventListener {
        void onDismissed();
    }

    interface RewardAdListener extends AdEventListener {
        void onDismissed();

        void onReward(boolean verified, Map<String, Object> extra);
    }

    interface AdCloseListener {
        void onClosed(AdType adType);
    }

    interface VideoListener {
        void onReady();

        void onStart();

        void onPause();

        void onCompleted();

        void onError(String message);
    }

    interface VideoPlayer {
        void start();

        void pause();

        boolean isPlaying();
    }

    interface AdDisplay {
        void setAdEventListener(AdEventListener listener);

        void setAdCloseListener(AdCloseListener listener);

        void show(Activity activity);

        void destroy();
    }

    void loadRewardAd(UMAdConfig config, AdLoadListener<UMRewardAD> listener);

    void loadInterstitialAd(Activity activity, UMAdConfig config, AdLoadListener<AdDisplay> listener);
}
