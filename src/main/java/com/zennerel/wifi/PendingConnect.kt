package com.zennerel.wifi

/**
 * 等待运行时定位权限结果后再连接的待处理请求。
 *
 * @property ssid     目标网络名。
 * @property password 网络密码。
 * @property security 加密类型。
 * @property hidden   SSID 是否被隐藏。
 * @property callback 连接结果回调。
 */
internal data class PendingConnect(
    val ssid: String,
    val password: String,
    val security: String,
    val hidden: Boolean,
    val callback: WifiConnectCallback,
)
