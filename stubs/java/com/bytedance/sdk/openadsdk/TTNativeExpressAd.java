// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTNativeExpressAd extends StubAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getExpressAdView() {
        return placeholder();
    }

    public void render() {
        main.post(() -> {
            if (listener == null) {
                return;
            }
            // The rendered size is given in dp, as the SDK does.
            listener.onRenderSuccess(placeholder(), 320, 50);
            listener.onAdShow(placeholder(), 1);
        });
    }

    public void destroy() {
        listener = null;
    }
}
