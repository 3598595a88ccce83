// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
// Express feed ads (slots with an express size) render to the placeholder view.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;

public class TTFeedAd extends TTNativeAd {
    private MediationExpressRenderListener renderListener;

    TTFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        this.renderListener = listener;
    }

    public View getAdView() {
        return placeholder();
    }

    public void render() {
        main.post(() -> {
            if (renderListener == null) {
                return;
            }
            renderListener.onRenderSuccess(placeholder(), -1, 120, true);
            renderListener.onAdShow();
        });
    }

    @Override
    public void destroy() {
        renderListener = null;
    }
}
