/*
 * Names the ad-stats channel and its two method names, used in both directions.
 */
package com.zennerel.bridge;

/** 广告策略曝光统计通道（com.zennerel/ad_stats_callback）。 */
public final class FlutterAdStatsCallbackChannel {

    /**
     * Must equal NativeChannels.AD_STATS_CALLBACK.
     */
    public static final String NAME = "com.zennerel/ad_stats_callback";

    public static final String METHOD_RECORD = "record";

    /** Dart 侧 Channel 已注册 handler，可安全 dispatch 曝光上报。 */
    public static final String METHOD_DART_READY = "dartReady";

    private FlutterAdStatsCallbackChannel() {}
}
