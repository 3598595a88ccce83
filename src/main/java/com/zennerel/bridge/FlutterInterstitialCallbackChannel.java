/*
 * Names the interstitial channel and the methods AdFlutterChannelInvoker sends to Dart.
 */
package com.zennerel.bridge;

/**
 * 原生 → Flutter：插屏回调（com.zennerel/interstitial_callback）。
 *
 * <p>原生侧仅 invoke，无需仓内实现 MethodCallHandler。
 */
public final class FlutterInterstitialCallbackChannel {

    /**
     * Same string as NativeChannels.INTERSTITIAL_CALLBACK.
     */
    public static final String NAME = "com.zennerel/interstitial_callback";

    /** 插屏已展示 */
    public static final String METHOD_SHOWN = "shown";

    /** 插屏结束 */
    public static final String METHOD_FINISHED = "finished";

    private FlutterInterstitialCallbackChannel() {}
}
