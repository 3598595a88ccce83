// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class UnifiedInterstitialAD {
    private final String posId;
    private UnifiedInterstitialADListener listener;
    private Map<String, Object> extra;
    private boolean valid;
    private boolean showing;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The media listener is dropped in this stub, so no video callbacks arrive, unlike the GDT
     * SDK.
     */
    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
    }

    public void loadAD() {
        GDTAdSdk.mainHandler().post(() -> {
            if (listener == null) {
                return;
            }
            AdError error = GDTAdSdk.loadError(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            extra = GDTAdSdk.extraInfo(posId);
            valid = true;
            listener.onADReceive();
            if (listener != null) {
                listener.onRenderSuccess();
            }
        });
    }

    public boolean isValid() {
        return valid;
    }

    /** Opens the ad once; it closes by itself after a moment. */
    public void show() {
        if (!valid || listener == null) {
            throw new IllegalStateException("no valid ad to show");
        }
        valid = false;
        showing = true;
        UnifiedInterstitialADListener l = listener;
        l.onADOpened();
        l.onADExposure();
        // The ad closes by itself after SHOW_MS in this stub, while in the GDT SDK it stays up
        // until the user closes it.
        GDTAdSdk.mainHandler().postDelayed(this::close, GDTAdSdk.SHOW_MS);
    }

    public void close() {
        if (showing && listener != null) {
            showing = false;
            listener.onADClosed();
        }
    }

    public Map<String, Object> getExtraInfo() {
        return extra;
    }

    public void destroy() {
        listener = null;
    }
}
