// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.ViewGroup;

public class CSJSplashAd extends StubAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private SplashAdListener listener;

    CSJSplashAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /** Shows the placeholder in the container, then closes it as a finished countdown (type 2). */
    public void showSplashView(ViewGroup container) {
        container.removeAllViews();
        container.addView(placeholder(), new ViewGroup.LayoutParams(-1, -1));
        if (listener != null) {
            listener.onSplashAdShow(this);
        }
        main.postDelayed(() -> {
            container.removeView(placeholder());
            if (listener != null) {
                listener.onSplashAdClose(this, 2);
            }
        }, SHOW_MS);
    }
}
