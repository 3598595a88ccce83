// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
// Shared base of the placeholder ads: the slot they were loaded for, a request id made from the
// code id, a solid placeholder view and the main-thread handler their callbacks run on.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

abstract class StubAd {
    static final long SHOW_MS = 1000L;
    private static final AtomicInteger SEQ = new AtomicInteger();

    final Context context;
    final AdSlot slot;
    final Handler main = new Handler(Looper.getMainLooper());
    final String requestId;
    private View view;

    StubAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
        this.requestId = slot.getCodeID() + "-" + SEQ.incrementAndGet();
    }

    View placeholder() {
        if (view == null) {
            view = new View(context);
            view.setBackgroundColor(Color.rgb(0x3D, 0x7E, 0xC9));
            view.setContentDescription("CSJ ad " + slot.getCodeID());
        }
        return view;
    }

    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("request_id", requestId);
        extra.put("user_id", slot.getUserID());
        return extra;
    }

    public MediationNativeManager getMediationManager() {
        return new MediationNativeManager(slot.isExpressAd());
    }
}
