/*
 * Sends interstitial, reward and impression-stat calls from native code to Dart over three
 * MethodChannels, building a fresh channel object from the given messenger on each call. Every
 * method returns quietly when the messenger is null and swallows anything invokeMethod throws, so
 * a channel failure never reaches the ad callback that triggered it. The lifecycle methods pass
 * the no-op IGNORE result, so Dart's replies are dropped. Only the full adImpressionRecorded
 * overload takes a caller's result; every adImpressionRecorded overload reports synchronous
 * success as a boolean, which AdStatsRecorder uses to decide on retries.
 */
package com.zennerel.bridge;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生侧向 Flutter 发送插屏、激励与曝光统计 MethodChannel 调用的统一入口（通道名见 {@link NativeChannels}）。
 *
 * <p>语义：所有调用都捕获 Throwable，不让通道异常打断原生流程；
 * Dart 侧结果交给 {@link MethodChannel.Result} 回调（默认丢弃）。
 */
public final class AdFlutterChannelInvoker {

    private static final String TAG = "AdFlutterChannelInvoker";

    private AdFlutterChannelInvoker() {}

    /**
     * No-op reply handler for calls whose Dart answer does not matter; adImpressionRecorded also
     * swaps it in for a null result, so invokeMethod never gets null.
     */
    private static final MethodChannel.Result IGNORE = new MethodChannel.Result() {
        @Override public void success(Object result) {}
        @Override public void error(String code, String message, Object details) {}
        @Override public void notImplemented() {}
    };

    // ----------------- interstitial_callback（com.zennerel/interstitial_callback） -----------------

    public static void interstitialFinished(BinaryMessenger messenger, String slotId, String status, String error) {
        if (null == messenger) return;
        Map<String, Object> args = new HashMap<>();
        args.put("slotId", slotId);
        // The status goes to Dart under the key reason, not status; rewardFinished builds the same
        // slotId/reason/detail keys.
        args.put("reason", status);
        // A null error becomes an empty string, so detail is always present as a String.
        args.put("detail", null == error ? "" : error);
        try {
            new MethodChannel(messenger, FlutterInterstitialCallbackChannel.NAME)
                    .invokeMethod(FlutterInterstitialCallbackChannel.METHOD_FINISHED, args, IGNORE);
        } catch (Throwable ignored) {}
    }

    public static void interstitialShown(BinaryMessenger messenger, String slotId, String mergeAdId) {
        if (null == messenger) return;
        Map<String, Object> args = new HashMap<>();
        args.put("slotId", slotId);
        // adId is left out entirely, not sent as null or "", when mergeAdId is null or empty, so
        // Dart must treat a missing key as no id.
        if (null != mergeAdId && !mergeAdId.isEmpty()) {
            args.put("adId", mergeAdId);
        }
        try {
            new MethodChannel(messenger, FlutterInterstitialCallbackChannel.NAME)
                    .invokeMethod(FlutterInterstitialCallbackChannel.METHOD_SHOWN, args, IGNORE);
        } catch (Throwable ignored) {}
    }

    /**
     * Overload for callers with no ad id; it passes null, so the payload carries only slotId.
     */
    public static void interstitialShown(BinaryMessenger messenger, String slotId) {
        interstitialShown(messenger, slotId, null);
    }

    // ----------------- reward_callback（com.zennerel/reward_callback） -----------------

    public static void rewardFinished(BinaryMessenger messenger, String slotId, String status, String error) {
        if (null == messenger) return;
        Map<String, Object> args = new HashMap<>();
        args.put("slotId", slotId);
        args.put("reason", status);
        args.put("detail", null == error ? "" : error);
        try {
            new MethodChannel(messenger, FlutterRewardCallbackChannel.NAME)
                    .invokeMethod(FlutterRewardCallbackChannel.METHOD_FINISHED, args, IGNORE);
        } catch (Throwable ignored) {}
    }

    public static void rewardShown(BinaryMessenger messenger, String slotId, String mergeAdId) {
        if (null == messenger) return;
        Map<String, Object> args = new HashMap<>();
        args.put("slotId", slotId);
        if (null != mergeAdId && !mergeAdId.isEmpty()) {
            args.put("adId", mergeAdId);
        }
        try {
            new MethodChannel(messenger, FlutterRewardCallbackChannel.NAME)
                    .invokeMethod(FlutterRewardCallbackChannel.METHOD_SHOWN, args, IGNORE);
        } catch (Throwable ignored) {}
    }

    public static void rewardShown(BinaryMessenger messenger, String slotId) {
        rewardShown(messenger, slotId, null);
    }

    /**
     * correct is sent under the key valid, and extra is flattened into a String-to-String map so
     * that only strings cross the channel.
     */
    public static void rewardVerify(BinaryMessenger messenger, String slotId, boolean correct, Map<String, ?> extra) {
        if (null == messenger) return;
        Map<String, Object> args = new HashMap<>();
        args.put("slotId", slotId);
        args.put("valid", correct);
        Map<String, String> extraStr = new HashMap<>();
        if (null != extra) {
            for (Map.Entry<String, ?> e : extra.entrySet()) {
                // Entries with a null key are skipped, a null value becomes "" and anything else
                // goes through String.valueOf.
                if (null != e.getKey()) {
                    Object v = e.getValue();
                    extraStr.put(e.getKey(), null == v ? "" : String.valueOf(v));
                }
            }
        }
        // extra is always present, as an empty map when the caller passed null.
        args.put("extra", extraStr);
        try {
            new MethodChannel(messenger, FlutterRewardCallbackChannel.NAME)
                    .invokeMethod(FlutterRewardCallbackChannel.METHOD_REWARD, args, IGNORE);
        } catch (Throwable ignored) {}
    }

    // ----------------- ad_stats_callback（com.zennerel/ad_stats_callback） -----------------

    public static boolean adImpressionRecorded(BinaryMessenger messenger, String type, Double ecpmYuan,
                                               String code, String adId) {
        return adImpressionRecorded(messenger, type, ecpmYuan, code, adId, null, IGNORE);
    }

    public static boolean adImpressionRecorded(BinaryMessenger messenger, String type, Double ecpmYuan,
                                               String code, String adId, Integer sdkType) {
        return adImpressionRecorded(messenger, type, ecpmYuan, code, adId, sdkType, IGNORE);
    }

    /**
     * @return true 表示 messenger 与 type 有效且 invokeMethod 未同步抛出；Dart 侧结果仍由 result 回调。
     */
    public static boolean adImpressionRecorded(BinaryMessenger messenger, String type, Double ecpmYuan,
                                              String code, String adId, Integer sdkType, MethodChannel.Result result) {
        if (null == result) {
            result = IGNORE;
        }
        // Unlike the lifecycle methods, this one logs the skipped call and returns false.
        if (null == messenger || null == type || type.isEmpty()) {
            Log.w(TAG, "adImpressionRecorded skipped: messenger=" + messenger + " type=" + type + " ecpm=" + ecpmYuan + " code=" + code + " adId=" + adId + " sdk=" + sdkType);
            return false;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("type", type);
        // Optional fields are added only when present (ecpm and sdk non-null, code and adId
        // non-empty), so Dart sees missing keys rather than nulls.
        if (null != ecpmYuan) {
            args.put("ecpm", ecpmYuan);
        }
        if (null != code && !code.isEmpty()) {
            args.put("code", code);
        }
        if (null != adId && !adId.isEmpty()) {
            args.put("adId", adId);
        }
        if (null != sdkType) {
            args.put("sdk", sdkType);
        }
        try {
            Log.i(TAG, "adImpressionRecorded invoke: payload=" + args);
            new MethodChannel(messenger, FlutterAdStatsCallbackChannel.NAME)
                    .invokeMethod(FlutterAdStatsCallbackChannel.METHOD_RECORD, args, result);
            // true only means the call was handed to the channel; delivery and Dart's answer
            // arrive later through result.
            return true;
        } catch (Throwable t) {
            // A synchronous throw is logged with the payload and returned as false, which makes
            // AdStatsRecorder requeue the item.
            Log.w(TAG, "adImpressionRecorded failed: payload=" + args, t);
            return false;
        }
    }
}
