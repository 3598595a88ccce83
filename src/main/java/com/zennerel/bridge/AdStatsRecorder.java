/*
 * Buffers ad impression records in an in-memory queue and forwards them to Dart on the ad-stats
 * channel only after Dart has sent dartReady. record appends under LOCK and, once Dart is ready,
 * posts a single flush to the main thread, where the queue is snapshotted and each item is sent
 * through AdFlutterChannelInvoker. Items whose send throws, or whose Dart reply is an error or
 * notImplemented, go back to the front of the queue for a flush 500 ms later, up to
 * MAX_DELIVERY_ATTEMPTS sends. FlutterGlobalMessenger.attach has to run first, both to bind the
 * dartReady handler and so flushes can find a messenger.
 */
package com.zennerel.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告策略曝光统计：先入队，等 Dart 侧发来 dartReady 后再 dispatch；送达失败时重新入队重试。
 */
public final class AdStatsRecorder {

    private static final String TAG = "AdStatsRecorder";

    public static final String METHOD_DART_READY = "dartReady";

    public static final String TYPE_INTERSTITIAL = "interstitial";
    public static final String TYPE_REWARD = "reward";
    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_FEED = "feed";
    public static final String TYPE_SPLASH = "splash";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();
    /**
     * Pending items in send order; every access, including size reads, holds LOCK.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * Set only by the Dart handler and never cleared here, so after Dart is ready once, a later
     * messenger attachment flushes at once.
     */
    private static volatile boolean dartReady;
    /**
     * Guarded by LOCK; true while a flush is posted but not yet run, so a burst of record calls
     * produces one main-thread post.
     */
    private static boolean flushScheduled;

    private AdStatsRecorder() {}

    /** Messenger 附着时调用，监听 dartReady。 */
    public static void onMessengerAttached(BinaryMessenger messenger) {
        if (null == messenger) {
            return;
        }
        try {
            MethodChannel channel = new MethodChannel(messenger, FlutterAdStatsCallbackChannel.NAME);
            channel.setMethodCallHandler((call, result) -> {
                // Either constant is accepted; any other incoming method gets notImplemented.
                if (METHOD_DART_READY.equals(call.method) || FlutterAdStatsCallbackChannel.METHOD_DART_READY.equals(call.method)) {
                    dartReady = true;
                    result.success(null);
                    Log.i(TAG, "dartReady, schedule flush pending=" + pendingSize());
                    scheduleFlushIfReady();
                    return;
                }
                result.notImplemented();
            });
            Log.i(TAG, "ad stats channel bound (await dartReady)");
            // Also flush right after binding, which covers items queued while dartReady was
            // already true from an earlier messenger.
            scheduleFlushIfReady();
        } catch (Throwable t) {
            Log.w(TAG, "onMessengerAttached failed", t);
        }
    }

    public static void record(String type) {
        record(type, null, null, null, null);
    }

    public static void record(String type, Double ecpmYuan) {
        record(type, ecpmYuan, null, null, null);
    }

    public static void record(String type, Double ecpmYuan, String code, String adId) {
        record(type, ecpmYuan, code, adId, null);
    }

    public static void record(String type, Double ecpmYuan, String code, String adId, Integer sdkType) {
        // Null or empty types are dropped before queuing, so every Pending passes the invoker's
        // type check.
        if (null == type || type.isEmpty()) {
            return;
        }
        Pending item = new Pending(type, ecpmYuan, code, adId, sdkType);
        synchronized (LOCK) {
            PENDING.add(item);
        }
        Log.i(TAG, "enqueue ad impression: type=" + type + " ecpm=" + ecpmYuan + " code=" + code + " adId=" + adId + " sdk=" + sdkType + " dartReady=" + dartReady + " pending=" + pendingSize());
        scheduleFlushIfReady();
    }

    private static void scheduleFlushIfReady() {
        if (!dartReady) {
            return;
        }
        synchronized (LOCK) {
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        MAIN.post(AdStatsRecorder::flushNowOnMain);
    }

    private static void flushNowOnMain() {
        synchronized (LOCK) {
            // The flag is cleared before the batch is taken, so a record arriving during dispatch
            // schedules a new flush instead of waiting.
            flushScheduled = false;
        }
        if (!dartReady) {
            return;
        }
        // With no messenger, items stay queued until a later schedule, such as the next record, a
        // retry or dartReady.
        final BinaryMessenger messenger = FlutterGlobalMessenger.get();
        if (null == messenger) {
            Log.w(TAG, "flush skipped, FlutterGlobalMessenger is null");
            return;
        }
        final List<Pending> batch;
        synchronized (LOCK) {
            if (PENDING.isEmpty()) {
                return;
            }
            // Copy and clear under the lock, then send outside it, so record calls and requeues
            // are not held up while the sends run.
            batch = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        Log.i(TAG, "flushing ad impressions: count=" + batch.size());
        for (final Pending item : batch) {
            dispatchOne(messenger, item);
        }
    }

    private static void dispatchOne(BinaryMessenger messenger, final Pending item) {
        boolean send = AdFlutterChannelInvoker.adImpressionRecorded(
                messenger,
                item.type,
                item.ecpm,
                item.code,
                item.adId,
                item.sdk,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        Log.i(TAG, "Dart ack impression ok: type=" + item.type + " ecpm=" + item.ecpm);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        Log.w(TAG, "Dart ack impression error, re-queue: type=" + item.type + " code=" + errorCode + " msg=" + errorMessage);
                        requeue(item);
                    }

                    @Override
                    public void notImplemented() {
                        Log.w(TAG, "Dart ack impression notImplemented, re-queue: type=" + item.type);
                        requeue(item);
                    }
                });
        // false means the invoker skipped the call or it threw synchronously, so the item is
        // requeued here.
        if (!send) {
            requeue(item);
        }
    }

    private static void requeue(Pending item) {
        // attempts counts failed sends; once it reaches MAX_DELIVERY_ATTEMPTS the item is logged
        // and discarded.
        item.attempts++;
        if (item.attempts >= MAX_DELIVERY_ATTEMPTS) {
            Log.e(TAG, "drop impression after max retries: type=" + item.type + " ecpm=" + item.ecpm + " attempts=" + item.attempts);
            return;
        }
        synchronized (LOCK) {
            // Index 0 puts retries ahead of newer records.
            PENDING.add(0, item);
        }
        // The retry flush is posted 500 ms later; if a flush is already scheduled, this call
        // returns early and the item goes out with that flush.
        MAIN.postDelayed(AdStatsRecorder::scheduleFlushIfReady, 500L);
    }

    private static final int MAX_DELIVERY_ATTEMPTS = 20;

    private static int pendingSize() {
        synchronized (LOCK) {
            return PENDING.size();
        }
    }

    private static final class Pending {
        final String type;
        final Double ecpm;
        final String code;
        final String adId;
        final Integer sdk;
        int attempts;

        Pending(String type, Double ecpm, String code, String adId, Integer sdk) {
            this.type = type;
            this.ecpm = ecpm;
            this.code = code;
            this.adId = adId;
            this.sdk = sdk;
            this.attempts = 0;
        }
    }
}
