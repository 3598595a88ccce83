// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd {
    private final Context context;
    private final String placeId;
    private SplashInteractionListener listener;
    private String requestId;

    public SplashAd(Context context, String placeId, RequestParameters params, SplashInteractionListener listener) {
        this.context = context;
        this.placeId = placeId;
        this.listener = listener;
    }

    public void load() {
        StubSupport.MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            String error = StubSupport.loadError(placeId);
            if (error != null) {
                listener.onAdFailed(error);
                return;
            }
            requestId = StubSupport.requestId(placeId);
            listener.onADLoaded();
            listener.onAdCacheSuccess();
        });
    }

    public void show(ViewGroup container) {
        if (listener == null || requestId == null) {
            return;
        }
        View block = StubSupport.block(context, placeId);
        container.removeAllViews();
        container.addView(block, new ViewGroup.LayoutParams(-1, -1));
        listener.onAdPresent();
        listener.onAdExposed();
        // The dismiss comes on a fixed timer and no click or skip is ever reported, while the
        // Baidu SDK reports onAdClick and onAdSkip from the user's taps.
        StubSupport.MAIN.postDelayed(() -> {
            container.removeView(block);
            if (listener != null) {
                listener.onAdDismissed();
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
