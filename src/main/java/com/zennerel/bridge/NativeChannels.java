/*
 * Collects the full channel names, all with the com.zennerel/ prefix; the ad-callback entries repeat
 * the NAME constants of the per-channel classes, so renaming a channel means changing both.
 */
package com.zennerel.bridge;

/**
 * Flutter 侧 MethodChannel 名称常量，{@link #ALL} 列出全部通道。
 *
 * <p>通道总览：
 * <ul>
 *   <li>{@link #NATIVE} —— 业务调用</li>
 *   <li>{@link #PRIVACY_CONSENT} —— 隐私授权</li>
 *   <li>{@link #AD_STATS_CALLBACK} —— 广告策略曝光统计</li>
 *   <li>{@link #INTERSTITIAL_CALLBACK} —— 插屏生命周期回调</li>
 *   <li>{@link #REWARD_CALLBACK} —— 激励生命周期 + 奖励回调</li>
 *   <li>{@link #FEED_CALLBACK} —— 信息流广告回调</li>
 *   <li>{@link #APK_PATCH} —— APK 补丁</li>
 *   <li>{@link #APK_OPEN} —— APK 打开/安装</li>
 * </ul>
 */
public final class NativeChannels {

    // ---- 业务调用通道 ----

    public static final String NATIVE = "com.zennerel/native";

    // ---- 隐私授权 ----

    public static final String PRIVACY_CONSENT = "com.zennerel/privacy_consent";

    /**
     * Equal to FlutterAdStatsCallbackChannel.NAME, the channel on which AdStatsRecorder listens
     * for dartReady.
     */
    public static final String AD_STATS_CALLBACK = "com.zennerel/ad_stats_callback";

    // ---- APK 通道 ----

    public static final String APK_PATCH = "com.zennerel/apk_patch";

    public static final String APK_OPEN = "com.zennerel/apk_open";

    // ---- 广告生命周期回调通道 ----

    public static final String INTERSTITIAL_CALLBACK = "com.zennerel/interstitial_callback";

    public static final String REWARD_CALLBACK = "com.zennerel/reward_callback";

    public static final String FEED_CALLBACK = "com.zennerel/feed_callback";

    /**
     * Holds all eight constants, grouped differently from the declaration order; a channel added
     * above is listed here only if it is also appended.
     */
    public static final String[] ALL = {
            NATIVE, PRIVACY_CONSENT, AD_STATS_CALLBACK,
            INTERSTITIAL_CALLBACK, REWARD_CALLBACK, FEED_CALLBACK,
            APK_PATCH, APK_OPEN,
    };

    private NativeChannels() {}
}
