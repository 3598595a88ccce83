/*
 * Creates one FlutterEngine ahead of use, registers its native method channels, runs its default
 * Dart entrypoint and stores it in FlutterEngineCache under ENGINE_ID so later Flutter screens can
 * reuse it. warmup posts all of this work to the main looper. If the cache already holds the ID,
 * warmup only re-attaches that engine's messenger to FlutterGlobalMessenger and reports ready.
 * Dart calls to awaitPrivacyConsent get an answer at once when the stored consent flag is set.
 * Otherwise their Result objects wait in a static list until notifyPrivacyConsentGranted answers
 * them all with true.
 */
package com.common.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zennerel.bridge.FlutterGlobalMessenger;
import com.zennerel.config.AdSdkManager;
import com.zennerel.config.InviteCodeHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Flutter 引擎预热
 * 
 * 要点：
 * 1. 预先创建 FlutterEngine 并放入 FlutterEngineCache，供后续 Flutter 页面复用
 * 2. 所有引擎操作在主线程执行
 * 3. 引擎 ID 固定，已缓存时直接复用，避免重复创建
 */
public final class FlutterEngineWarmup {

    private static final String TAG = "FlutterEngineWarmup";
    
    /** 引擎缓存 ID */
    public static final String ENGINE_ID = "miaosao_main_engine";

    /** 隐私同意检查 MethodChannel 名称 */
    private static final String PRIVACY_CHANNEL = "com.zennerel/privacy_consent";
    
    /** 开屏基础 channel 名称（getAdChannel / getInviteCode） */
    private static final String NATIVE_CHANNEL = "com.zennerel/native";
    
    /**
     * Flutter delivers channel calls on the platform thread, and this handler posts the other
     * steps there too, so every access to pendingPrivacyResults stays on the main thread and the
     * plain ArrayList needs no lock.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 暂存隐私尚未同意时的 Dart 侧 {@code awaitPrivacyConsent} 请求，
     * 直到 {@link #notifyPrivacyConsentGranted()} 被调用后再统一返回。
     */
    private static final List<MethodChannel.Result> pendingPrivacyResults = new ArrayList<>();

    private FlutterEngineWarmup() {}

    /**
     * 预热回调接口（可选）
     */
    public interface Callback {
        void onReady();
        void onFailed();
    }

    /**
     * 预热 FlutterEngine（在主线程异步创建引擎并注册 MethodChannel）
     */
    public static void warmup(Context context, Callback callback) {
        mainHandler.post(() -> {
            FlutterEngineCache cache = FlutterEngineCache.getInstance();
            // On this path the channels were registered when the engine was first created, so only
            // the global messenger is re-attached; ready is reported even if get returns null.
            if (cache.contains(ENGINE_ID)) {
                FlutterEngine existing = cache.get(ENGINE_ID);
                if (existing != null) {
                    FlutterGlobalMessenger.attach(existing.getDartExecutor().getBinaryMessenger());
                    Log.d(TAG, "已复用缓存引擎并注入 FlutterGlobalMessenger");
                }
                Log.d(TAG, "引擎已缓存, 跳过预热");
                notifyReady(callback);
                return;
            }
            // The channels are registered before executeDartEntrypoint so that a call Dart makes
            // right at startup finds a handler. Any exception before cache.put leaves nothing
            // cached and reports onFailed, so a later warmup call builds the engine again.
            try {
                Context appCtx = context.getApplicationContext();
                FlutterEngine engine = new FlutterEngine(appCtx);

                // 获取全局 BinaryMessenger 并注入到桥接层
                BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
                FlutterGlobalMessenger.attach(messenger);
                Log.d(TAG, "Flutter 引擎创建完成, 已注入 FlutterGlobalMessenger");

                // 注册隐私同意检查 channel
                new MethodChannel(messenger, PRIVACY_CHANNEL)
                        .setMethodCallHandler((call, result) -> {
                            if ("awaitPrivacyConsent".equals(call.method)) {
                                handlePrivacyConsent(appCtx, result);
                            } else {
                                result.notImplemented();
                            }
                        });

                // 注册最小 native channel（仅 getAdChannel/getInviteCode）
                bindMinimalNativeChannel(appCtx, messenger);

                // 执行默认 Dart 入口
                engine.getDartExecutor().executeDartEntrypoint(
                        DartExecutor.DartEntrypoint.createDefault()
                );

                // 存入缓存
                cache.put(ENGINE_ID, engine);
                Log.d(TAG, "Flutter 引擎预热完成");

                // Ready is reported only after the engine is in the cache, so the callback can
                // already look it up by ENGINE_ID.
                notifyReady(callback);
            } catch (Exception e) {
                Log.w(TAG, "Flutter 引擎预热失败", e);
                notifyFailed(callback);
            }
        });
    }

    /**
     * 在 FlutterEngine 创建时立即注册最小 native channel，只暴露渠道名/邀请码。
     */
    private static void bindMinimalNativeChannel(Context appCtx, BinaryMessenger messenger) {
        try {
            // Failures here are logged and swallowed, so a broken native channel does not abort
            // the warmup that called it.
            new MethodChannel(messenger, NATIVE_CHANNEL)
                    .setMethodCallHandler((call, result) -> {
                        if ("getAdChannel".equals(call.method)) {
                            // Both replies are read from the application context on each call
                            // rather than fixed at registration.
                            result.success(AdSdkManager.getAdChannel(appCtx));
                        } else if ("getInviteCode".equals(call.method)) {
                            result.success(InviteCodeHelper.getInviteCode(appCtx));
                        } else {
                            result.notImplemented();
                        }
                    });
            Log.d(TAG, "已绑定开屏最小 native channel (getAdChannel/getInviteCode)");
        } catch (Throwable t) {
            Log.w(TAG, "bindMinimalNativeChannel failed", t);
        }
    }

    /**
     * 隐私同意完成后调用，用于释放预热阶段挂起的 Dart 请求。
     */
    public static void notifyPrivacyConsentGranted() {
        mainHandler.post(() -> {
            Log.d(TAG, "隐私同意已通知，释放 " + pendingPrivacyResults.size() + " 个挂起请求");
            // Every waiting Dart request gets true, and the list is then cleared, so a second
            // notify answers nothing twice; for example, two waiting calls both resolve and the
            // size drops to 0.
            for (MethodChannel.Result pendingResult : pendingPrivacyResults) {
                pendingResult.success(true);
            }
            pendingPrivacyResults.clear();
        });
    }

    /**
     * 处理 awaitPrivacyConsent 方法调用
     * <p>
     * 直接通过 Context 查询 SharedPreferences。
     */
    private static void handlePrivacyConsent(Context context, MethodChannel.Result result) {
        // The stored flag is read on every call; when it is false the Result stays unanswered, so
        // the Dart future waits.
        if (isAnyPrivacyAgreed(context)) {
            Log.d(TAG, "隐私已同意，立即释放 Dart 侧请求");
            result.success(true);
            return;
        }
        Log.d(TAG, "隐私尚未同意，挂起 Dart 侧请求");
        pendingPrivacyResults.add(result);
    }

    /**
     * 检查是否有隐私同意记录
     */
    private static boolean isAnyPrivacyAgreed(Context context) {
        // A missing ad_prefs file or privacy_agreed key counts as not agreed, because the default
        // passed is false.
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                "ad_prefs",
                Context.MODE_PRIVATE
        );
        return prefs.getBoolean("privacy_agreed", false);
    }

    private static void notifyReady(Callback callback) {
        // A null callback is allowed, which makes Callback optional for warmup callers.
        if (callback != null) callback.onReady();
    }

    private static void notifyFailed(Callback callback) {
        if (callback != null) callback.onFailed();
    }
}
