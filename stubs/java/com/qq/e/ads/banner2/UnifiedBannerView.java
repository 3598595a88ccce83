// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private UnifiedBannerADListener listener;
    private Map<String, Object> extra;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The refresh interval is ignored in this stub, unlike the GDT SDK, where it sets how often
     * the banner reloads itself.
     */
    public void setRefresh(int seconds) {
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
            setBackgroundColor(Color.rgb(0x2E, 0x9E, 0x6B));
            setContentDescription("GDT banner " + posId);
            listener.onADReceive();
            listener.onADExposure();
        });
    }

    public int getECPM() {
        return -1;
    }

    public Map<String, Object> getExtraInfo() {
        return extra;
    }

    public void destroy() {
        listener = null;
    }
}
