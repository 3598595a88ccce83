// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
// init succeeds only after UMConfigure.init has; a load then answers on the main thread with a
// placeholder ad for the slot, or fails when the SDK is not initialised or the slot id is empty.
package com.umeng.union;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;

public final class UMUnionSdk {
    private static volatile boolean initialized;

    private static final UMUnionApi API = new UMUnionApi() {
        @Override
        public void loadRewardAd(UMAdConfig config, AdLoadListener<UMRewardAD> listener) {
            deliver(new UMRewardAD(config.getSlotId()), listener);
        }

        @Override
        public void loadInterstitialAd(Activity activity, UMAdConfig config, AdLoadListener<AdDisplay> listener) {
            deliver(new StubAd(AdType.INTERSTITIAL, config.getSlotId()), listener);
        }
    };

    private UMUnionSdk() {}

    public static void init(Context context) {
        initialized = UMConfigure.getInitStatus();
    }

    public static UMUnionApi getApi() {
        return API;
    }

    public static void loadSplashAd(UMAdConfig config, UMUnionApi.AdLoadListener<UMSplashAD> listener, int timeoutMs) {
        deliver(new UMSplashAD(config.getSlotId()), listener);
    }

    public static void loadFeedAd(UMAdConfig config, UMUnionApi.AdLoadListener<UMNativeAD> listener) {
        deliver(new UMNativeAD(UMUnionApi.AdType.FEED, config.getSlotId()), listener);
    }

    public static void loadNativeBannerAd(UMAdConfig config, UMUnionApi.AdLoadListener<UMNativeAD> listener) {
        deliver(new UMNativeAD(UMUnionApi.AdType.NATIVE_BANNER, config.getSlotId()), listener);
    }

    private static <T extends StubAd> void deliver(T ad, UMUnionApi.AdLoadListener<? super T> listener) {
        StubAd.MAIN.post(() -> {
            if (!initialized) {
                listener.onFailure(ad.type, "sdk not initialized");
            } else if (TextUtils.isEmpty(ad.slotId)) {
                listener.onFailure(ad.type, "slot id is empty");
            } else {
                listener.onSuccess(ad.type, ad);
            }
        });
    }
}
