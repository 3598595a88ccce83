// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
// Shared base of the placeholder ads: the slot and a request id, a coloured placeholder view that
// reports clicks, and show, which puts it up, reports the exposure and takes it down after a
// moment, then reports the close. Callbacks run on the main thread.
package com.umeng.union;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;

import java.util.concurrent.atomic.AtomicInteger;

class StubAd implements UMUnionApi.AdDisplay {
    static final long SHOW_MS = 1000L;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger SEQ = new AtomicInteger();

    final UMUnionApi.AdType type;
    final String slotId;
    final String requestId;
    UMUnionApi.AdEventListener eventListener;
    private UMUnionApi.AdCloseListener closeListener;
    private boolean shown;

    StubAd(UMUnionApi.AdType type, String slotId) {
        this.type = type;
        this.slotId = slotId;
        this.requestId = slotId + "-" + SEQ.incrementAndGet();
    }

    View placeholder(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(0x3D, 0xA3, 0x5A));
        view.setContentDescription("Umeng ad " + slotId);
        view.setOnClickListener(this::clicked);
        return view;
    }

    void clicked(View view) {
        if (eventListener != null) {
            eventListener.onClicked(view);
        }
    }

    /** Shows the placeholder in parent once; it closes by itself after a moment. */
    void present(ViewGroup parent) {
        if (shown) {
            return;
        }
        shown = true;
        View block = placeholder(parent.getContext());
        parent.addView(block, new ViewGroup.LayoutParams(-1, -1));
        if (eventListener != null) {
            eventListener.onExposed();
        }
        MAIN.postDelayed(() -> {
            parent.removeView(block);
            closed();
        }, SHOW_MS);
    }

    void closed() {
        if (closeListener != null) {
            closeListener.onClosed(type);
        }
    }

    @Override
    public void setAdEventListener(UMUnionApi.AdEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void setAdCloseListener(UMUnionApi.AdCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void show(Activity activity) {
        present(activity.findViewById(android.R.id.content));
    }

    @Override
    public void destroy() {
        eventListener = null;
        closeListener = null;
    }
}
