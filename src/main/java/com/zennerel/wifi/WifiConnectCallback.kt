package com.zennerel.wifi

/**
 * Wi-Fi 连接结果回调。
 *
 * 由 WifiConnector 在主线程上调用。
 */
interface WifiConnectCallback {
    /**
     * 告知连接结果。
     *
     * @param success 是否连接成功。
     * @param message 人类可读描述。
     */
    fun onResult(success: Boolean, message: String)
}
