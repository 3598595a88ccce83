/*
 * Names the reward channel and its three methods, which AdFlutterChannelInvoker sends with
 * slotId/reason/detail, slotId/adId and slotId/valid/extra payloads.
 */
package com.zennerel.bridge;

/**
 * 原生 → Flutter：激励视频回调（com.zennerel/reward_callback）。
 *
 * <p>方法与 NativeChannels 中 REWARD_CALLBACK 对齐。原生侧仅 invoke，无需仓内实现 MethodCallHandler。
 */
public final class FlutterRewardCallbackChannel {

    /**
     * Same string as NativeChannels.REWARD_CALLBACK.
     */
    public static final String NAME = "com.zennerel/reward_callback";

    /** 激励视频已展示 */
    public static final String METHOD_SHOWN = "shown";

    /** 激励视频奖励校验结果 */
    public static final String METHOD_REWARD = "reward";

    /** 激励视频结束 */
    public static final String METHOD_FINISHED = "finished";

    private FlutterRewardCallbackChannel() {}
}
