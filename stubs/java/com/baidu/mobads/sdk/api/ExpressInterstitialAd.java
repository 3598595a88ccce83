// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;

public class ExpressInterstitialAd {
    private final String placeId;
    private ExpressInterstitialListener listener;
    private String requestId;
    private boolean shown;

    public ExpressInterstitialAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the real SDK, which fetches the ad over the network, this answers after
     * StubSupport.LOAD_MS with the stub's onNoAd error, or with onADLoaded then onAdCacheSuccess.
     */
    public void load() {
        StubSupport.MAIN.postDelayed(() -> {
            if (listener == null) {
                return;
            }
            String error = StubSupport.loadError(placeId);
            if (error != null) {
                listener.onNoAd(-1, error);
                return;
            }
            requestId = StubSupport.requestId(placeId);
            listener.onADLoaded();
            listener.onAdCacheSuccess();
        }, StubSupport.LOAD_MS);
    }

    /** Shows the ad once; it closes by itself after a moment. */
    public void show(Activity activity) {
        if (shown || listener == null || requestId == null) {
            return;
        }
        shown = true;
        listener.onADExposed();
        StubSupport.MAIN.postDelayed(() -> {
            if (listener != null) {
                listener.onAdClose();
            }
        }, StubSupport.SHOW_MS);
    }

    public String getAdDataForKey(String key) {
        return "request_id".equals(key) ? requestId : null;
    }

    public void destroy() {
        listener = null;
    }
}
