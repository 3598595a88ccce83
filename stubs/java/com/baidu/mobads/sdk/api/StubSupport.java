// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
// Shared state of the placeholder ads: whether init succeeded, the main-thread handler their
// callbacks run on, and a request id per loaded ad.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

final class StubSupport {
    static final long SHOW_MS = 1000L;
    /** How long a full-screen ad's load takes before its result arrives. */
    static final long LOAD_MS = 200L;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger SEQ = new AtomicInteger();
    static volatile boolean initialized;

    private StubSupport() {}

    /** The reason a load fails, or null when the SDK is initialised and the place id is set. */
    static String loadError(String placeId) {
        if (!initialized) {
            return "sdk not initialized";
        }
        if (placeId == null || placeId.isEmpty()) {
            return "place id is empty";
        }
        return null;
    }

    static String requestId(String placeId) {
        return placeId + "-" + SEQ.incrementAndGet();
    }

    static View block(Context context, String placeId) {
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(0xC9, 0x4B, 0x3D));
        view.setContentDescription("Baidu ad " + placeId);
        return view;
    }
}
