// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
// initWithoutStart keeps the app id; start answers on the main thread: success when an app id
// was given, else failure. Loads made before a successful start fail with a "not started" error.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    /** Time a placeholder ad stays on screen before it closes. */
    public static final long SHOW_MS = 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static volatile String appId;
    private static volatile boolean started;

    private GDTAdSdk() {}

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        MAIN.post(() -> {
            if (appId == null || appId.isEmpty()) {
                started = false;
                listener.onStartFailed(new IllegalStateException("app id is empty"));
            } else {
                started = true;
                listener.onStartSuccess();
            }
        });
    }

    public static boolean isStarted() {
        return started;
    }

    public static Handler mainHandler() {
        return MAIN;
    }

    /** The error a load meets, or null when the SDK is started and the position id is set. */
    public static AdError loadError(String posId) {
        if (!started) {
            return new AdError(200, "sdk not started");
        }
        if (posId == null || posId.isEmpty()) {
            return new AdError(4001, "position id is empty");
        }
        return null;
    }

    public static Map<String, Object> extraInfo(String posId) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("request_id", posId + "-" + SEQ.incrementAndGet());
        return extra;
    }
}
