/*
 * Wraps UMConfigure.getOaid so that the caller's listener runs once, on the main thread, with the
 * OAID, or with null when the call itself throws.
 */
package com.common.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OAID 采集统一出口。
 * <p>
 * 线程模型：UMConfigure 回调可能在后台线程触发；此处统一 post 到主线程后再调用外部 listener，
 * 以便调用方直接消费。
 */
public final class OaidHelper {

    private static final String TAG = "OaidHelper";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private OaidHelper() {}

    /**
     * 异步拉取 OAID，回调在主线程触发且只触发一次。失败时回调 null。
     */
    public static void fetchOaid(Context context, OnGetOaidListener listener) {
        // This is a per-call flag. compareAndSet lets only the first of the SDK callback or the
        // catch block deliver a value, so repeated SDK callbacks are dropped.
        final AtomicBoolean consumed = new AtomicBoolean(false);
        try {
            UMConfigure.getOaid(context, oaid -> {
                if (!consumed.compareAndSet(false, true)) {
                    Log.d(TAG, "ignore duplicate onGetOaid");
                    return;
                }
                MAIN.post(() -> listener.onGetOaid(oaid));
            });
        } catch (Throwable t) {
            Log.w(TAG, "UMConfigure.getOaid failed", t);
            // 保证 listener 至少会被调用一次
            if (consumed.compareAndSet(false, true)) {
                MAIN.post(() -> listener.onGetOaid(null));
            }
        }
    }
}
