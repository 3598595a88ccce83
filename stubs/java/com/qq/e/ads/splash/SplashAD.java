// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class SplashAD {
    private final Context context;
    private final String posId;
    private final SplashADListener listener;
    private Map<String, Object> extra;

    /**
     * fetchDelay is ignored in this stub, while in the GDT SDK it is the load timeout.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        GDTAdSdk.mainHandler().post(() -> {
            AdError error = GDTAdSdk.loadError(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            extra = GDTAdSdk.extraInfo(posId);
            listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000L);
        });
    }

    public void showAd(ViewGroup container) {
        View block = new View(context);
        block.setBackgroundColor(Color.rgb(0x2E, 0x9E, 0x6B));
        container.removeAllViews();
        container.addView(block, new ViewGroup.LayoutParams(-1, -1));
        listener.onADPresent();
        listener.onADExposure();
        // Dismisses after SHOW_MS with no onADTick calls, unlike the GDT SDK, which counts down.
        GDTAdSdk.mainHandler().postDelayed(() -> {
            container.removeView(block);
            listener.onADDismissed();
        }, GDTAdSdk.SHOW_MS);
    }

    public int getECPM() {
        return -1;
    }

    public Map<String, Object> getExtraInfo() {
        return extra;
    }
}
