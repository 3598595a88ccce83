// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
// A placeholder feed ad: a solid block 120 dp high that renders on the main thread.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.pi.AdData;

import java.util.Map;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD owner;
    private final Map<String, Object> extra;
    private boolean destroyed;

    NativeExpressADView(Context context, NativeExpressAD owner, Map<String, Object> extra) {
        super(context);
        this.owner = owner;
        this.extra = extra;
        View block = new View(context);
        block.setBackgroundColor(Color.rgb(0x2E, 0x9E, 0x6B));
        int height = Math.round(120 * context.getResources().getDisplayMetrics().density);
        addView(block, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public AdData getBoundData() {
        return new AdData() {
            @Override
            public int getECPM() {
                return -1;
            }

            @Override
            public int getAdPatternType() {
                return 1;
            }

            @Override
            public Map<String, Object> getExtraInfo() {
                return extra;
            }
        };
    }

    /**
     * Ignored in this stub, while the GDT SDK reports video events to this listener.
     */
    public void setMediaListener(NativeExpressMediaListener listener) {
    }

    public void render() {
        GDTAdSdk.mainHandler().post(() -> {
            if (!destroyed) {
                owner.listener().onRenderSuccess(this);
                // Exposure is reported right at render here, while the GDT SDK reports it once the
                // view is seen on screen.
                owner.listener().onADExposure(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
