/*
 * Sends feed ad events from native code to Flutter over one shared MethodChannel. bind must run
 * first; until it does, reportHeight and reportGone return silently, as they also do for a null or
 * empty id. readInstanceId pulls the id out of an ad params map, and its result can go straight to
 * the report methods.
 */
package com.zennerel.bridge

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Native -> Flutter 回调：向 Flutter 通知某个信息流广告小部件的自然内容高度，
 * 或小部件已被销毁。
 *
 * 通道名：com.zennerel/feed_callback（Native 通过 BinaryMessenger 单向调用）。
 */
object FeedHeightReporter {
    /** 与 Flutter 端 MethodChannel 名称一致。 */
    const val CHANNEL = "com.zennerel/feed_callback"
    private const val METHOD_HEIGHT = "onHeight"
    private const val METHOD_GONE = "onGone"

    /** instanceId 参数键。 */
    private const val PARAM_INSTANCE_ID = "instanceId"

    /**
     * Null until bind is called; a later bind replaces it, so reports go to the most recent
     * messenger.
     */
    private var channel: MethodChannel? = null

    /** 绑定 BinaryMessenger，创建 MethodChannel。 */
    @JvmStatic
    fun bind(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL)
    }

    /**
     * 上报某个信息流实例的内容自然高度（dp）。
     *
     * @param instanceId 该实例唯一 id；为空时不上报。
     * @param heightDp   测得的内容自然高度（dp）。
     */
    @JvmStatic
    fun reportHeight(instanceId: String?, heightDp: Double) {
        if (instanceId.isNullOrEmpty()) return
        val ch = channel ?: return
        try {
            // Flutter receives the id under the key "id", not under the instanceId key used in
            // params. Any exception from the call is swallowed, so a report never throws.
            ch.invokeMethod(
                METHOD_HEIGHT,
                mapOf("id" to instanceId, "heightDp" to heightDp),
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * 上报某个信息流实例已销毁。
     *
     * @param instanceId 该实例唯一 id；为空时不上报。
     */
    @JvmStatic
    fun reportGone(instanceId: String?) {
        if (instanceId.isNullOrEmpty()) return
        val ch = channel ?: return
        try {
            ch.invokeMethod(METHOD_GONE, mapOf("id" to instanceId))
        } catch (_: Throwable) {
        }
    }

    /**
     * 工具：从 params 里读 instanceId；未注入时返回空串（守卫由 reportHeight/reportGone 统一处理）。
     *
     * @param params 广告 params。
     */
    @JvmStatic
    fun readInstanceId(params: Map<String, Any?>?): String {
        if (params == null) return ""
        val raw = params[PARAM_INSTANCE_ID]
        // A non-String value, such as a number, counts as missing and yields the empty string.
        return (raw as? String) ?: ""
    }
}
