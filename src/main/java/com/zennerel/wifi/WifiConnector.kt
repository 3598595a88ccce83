/*
 * Connects the device to a Wi-Fi network by SSID and reports the outcome through
 * WifiConnectCallback, always posted through deliver. connect checks the input and picks a path.
 * On Android Q and above it registers a network suggestion, then requests the network with a
 * specifier and finishes on the first network callback. Below Q it adds a WifiConfiguration, first
 * asking for the location permission if needed. A request waiting for that permission is held in
 * pending under pendingLock, and onLocationPermissionResult either resumes it or fails it.
 */
package com.zennerel.wifi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * 连接 WIFI 的核心实现。
 *
 * Android Q 及以上同时使用 WifiNetworkSuggestion（让系统保存网络）+
 * WifiNetworkSpecifier（主动连接）；更低版本使用传统 WifiConfiguration，
 * 此时需要 ACCESS_FINE_LOCATION 运行时权限。
 */
object WifiConnector {
    private const val TAG = "WifiConnector"
    /** locationPermission requestCode。 */
    const val REQUEST_CODE_LOCATION = 22342

    /**
     * Every read and write of pending goes through this lock.
     */
    private val pendingLock = Any()

    /**
     * Holds at most one request awaiting the location permission; a newer legacy request made
     * without the permission replaces an older one.
     */
    private var pending: PendingConnect? = null

    /**
     * 入口：发起 WIFI 连接。Q 及以上走组合方案，否则走 legacy API（需定位权限）。
     *
     * @param activity 用于获取系统服务并在主线程回调的 Activity。
     * @param ssid     目标网络的 SSID（必填）。
     * @param password 密码；开放网络可传空串。
     * @param security 加密类型：`WPA`、`WPA2`、`WPA3`、`NOPASS`；`WEP` 不支持。
     * @param hidden   SSID 是否被隐藏。
     * @param callback 结果回调；保证在主线程上触发。
     */
    @JvmStatic
    fun connect(
        activity: Activity,
        ssid: String,
        password: String,
        security: String,
        hidden: Boolean,
        callback: WifiConnectCallback,
    ) {
        // Only the SSID is trimmed. The password is passed on as given, so leading or trailing
        // spaces stay part of it.
        val trimmedSsid = ssid.trim()
        if (trimmedSsid.isEmpty()) {
            deliver(activity, callback, false, "WIFI 名称为空")
            return
        }
        // 不支持 WEP
        if (security.trim().equals("WEP", ignoreCase = true)) {
            deliver(activity, callback, false, "WEP 加密暂不支持，请改用 WPA/WPA2")
            return
        }
        // Any exception thrown synchronously by either path becomes a failure result instead of
        // reaching the caller.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectViaCombination(
                    activity,
                    trimmedSsid,
                    password,
                    security,
                    hidden,
                    callback,
                )
            } else {
                connectLegacy(activity, trimmedSsid, password, security, hidden, callback)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "connect failed", t)
            deliver(activity, callback, false, "连接失败：${t.message ?: "未知错误"}")
        }
    }

    /**
     * Feeds the activity's permission results back in; results with any other request code are
     * ignored.
     */
    @JvmStatic
    fun onLocationPermissionResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_LOCATION) return
        // Takes and clears the cached request in one locked step, so a repeated result for the
        // same code finds nothing and returns without a second callback.
        val cached: PendingConnect? = synchronized(pendingLock) {
            val request = pending
            if (request != null) pending = null
            request
        }
        if (cached == null) return
        // An empty grantResults array, as when the permission dialog is dismissed, counts as a
        // denial.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            deliver(activity, cached.callback, false, "需要定位权限才能连接 WIFI")
            return
        }
        // Goes straight to connectLegacyNow without checking the permission again, because the
        // first grant result was just confirmed.
        try {
            connectLegacyNow(
                activity,
                cached.ssid,
                cached.password,
                cached.security,
                cached.hidden,
                cached.callback,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "connectLegacy retry failed", t)
            deliver(activity, cached.callback, false, "连接失败：${t.message ?: "未知错误"}")
        }
    }

    @JvmStatic
    fun openWifiSettings(activity: Activity) {
        // A failure to open the settings screen is only logged; no callback is involved.
        try {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "openWifiSettings failed", t)
        }
    }

    /**
     * Android Q+ 方案：Suggestion（让系统保存网络）+ Specifier（主动连接）。
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun connectViaCombination(
        activity: Activity,
        ssid: String,
        password: String,
        security: String,
        hidden: Boolean,
        callback: WifiConnectCallback,
    ) {
        val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm == null) {
            deliver(activity, callback, false, "无法获取 WIFI 服务")
            return
        }
        // Normalises the security value to trimmed upper case. An empty value or NOPASS means
        // an open network, and any other value is treated as a passphrase network.
        val sec = security.uppercase(Locale.ROOT).trim()
        val isOpen = sec.isEmpty() || sec == "NOPASS"
        Log.i(
            TAG,
            "connectViaCombination: ssid=$ssid, hidden=$hidden, sec=$sec, " +
                "wifiEnabled=${wm.isWifiEnabled}, sdk=${Build.VERSION.SDK_INT}",
        )

        // Checked before the suggestion is added, so with Wi-Fi off the network is neither saved
        // nor requested.
        if (!wm.isWifiEnabled) {
            deliver(activity, callback, false, "Wi-Fi 未开启，请先打开 Wi-Fi 开关")
            return
        }

        // 1) 持久化：注册 Suggestion，让系统保存并连接该网络。
        val suggestion = buildSuggestion(ssid, password, sec, isOpen, hidden)
        // The returned status is kept: it chooses the message when the specifier request fails or
        // when ConnectivityManager is missing.
        val status = wm.addNetworkSuggestions(listOf(suggestion))
        Log.i(TAG, "addNetworkSuggestions status=$status for ssid=$ssid")

        // 2) 主动连接：通过 Specifier 请求网络；连不上不影响已保存的 Suggestion。
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Without ConnectivityManager, the outcome depends only on whether the suggestion was
        // accepted.
        if (cm == null) {
            deliverAfterSuggestion(activity, callback, status, ssid)
            return
        }
        val specifier = buildSpecifier(ssid, password, sec, isOpen, hidden)
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()
        // finished, lock and callbackRef are captured by finishOnce and by the callback object
        // below, so all network callback invocations share them.
        var finished = false
        val lock = Any()
        var callbackRef: ConnectivityManager.NetworkCallback? = null
        // 只回调一次；失败时注销网络回调，连上时保留请求以维持连接
        fun finishOnce(ok: Boolean, msg: String) {
            // Only the first caller gets past this check; later onAvailable or onUnavailable calls
            // return here without unregistering or delivering again.
            synchronized(lock) {
                if (finished) return
                finished = true
            }
            // Unregistering releases the network request, which would drop a connected network,
            // so it is done only on failure. An error from it is ignored, so the result is still
            // delivered.
            if (!ok) callbackRef?.let {
                try {
                    cm.unregisterNetworkCallback(it)
                } catch (_: Throwable) {
                }
            }
            deliver(activity, callback, ok, msg)
        }
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                finishOnce(true, "已连接 $ssid，并已保存到系统")
            }

            override fun onUnavailable() {
                // onUnavailable also fires when SPECIFIER_TIMEOUT_MS passes without a match. If
                // the suggestion was accepted, the message says the system may connect later, but
                // success is still false.
                if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    finishOnce(false, "已保存网络，系统将稍后自动连接 $ssid（或点「去系统设置」手动连）")
                } else {
                    finishOnce(false, "连接超时或已取消")
                }
            }
        }
        // Assigned before requestNetwork so that finishOnce can unregister the callback even if a
        // result arrives quickly.
        callbackRef = networkCallback
        cm.requestNetwork(networkRequest, networkCallback, SPECIFIER_TIMEOUT_MS)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun buildSuggestion(
        ssid: String,
        password: String,
        sec: String,
        isOpen: Boolean,
        hidden: Boolean,
    ): WifiNetworkSuggestion {
        val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
        if (hidden) builder.setIsHiddenSsid(true)
        // A passphrase is set only for a non-open network with a non-empty password; otherwise the
        // suggestion is built without one. WPA3 selects the WPA3 passphrase, and any other
        // non-open value, such as WPA or WPA2, uses the WPA2 one.
        if (!isOpen && password.isNotEmpty()) {
            if (sec == "WPA3") {
                builder.setWpa3Passphrase(password)
            } else {
                builder.setWpa2Passphrase(password)
            }
        }
        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun buildSpecifier(
        ssid: String,
        password: String,
        sec: String,
        isOpen: Boolean,
        hidden: Boolean,
    ): WifiNetworkSpecifier {
        val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // The hidden flag is applied to the specifier only on Android S and above, while the
        // suggestion gets it whenever hidden is true.
        if (hidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setIsHiddenSsid(true)
        }
        // Uses the same passphrase choice as buildSuggestion, so both builders describe the
        // network with the same credentials.
        if (!isOpen && password.isNotEmpty()) {
            if (sec == "WPA3") {
                builder.setWpa3Passphrase(password)
            } else {
                builder.setWpa2Passphrase(password)
            }
        }
        return builder.build()
    }

    /** ConnectivityManager 不可用时，根据 Suggestion 状态回复用户。 */
    private fun deliverAfterSuggestion(
        activity: Activity,
        callback: WifiConnectCallback,
        status: Int,
        ssid: String,
    ) {
        // An accepted suggestion is reported as success even though no connection has been made
        // yet.
        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            deliver(activity, callback, true, "已保存网络，系统将自动连接 $ssid")
            return
        }
        deliver(activity, callback, false, suggestionErrorReason(status))
    }

    private fun suggestionErrorReason(status: Int): String {
        return when (status) {
            // Only the app-disallowed status has its own message; any other status shows its raw
            // code.
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED ->
                "应用被禁止提供网络建议，请在系统设置中允许本应用"
            else -> "连接失败（错误码 $status）"
        }
    }

    /**
     * <Q fallback：传统 WifiConfiguration，需要定位权限；未授权时缓存请求并申请权限。
     */
    private fun connectLegacy(
        activity: Activity,
        ssid: String,
        password: String,
        security: String,
        hidden: Boolean,
        callback: WifiConnectCallback,
    ) {
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // 缓存请求并弹权限框；由 onLocationPermissionResult 接住。
            synchronized(pendingLock) {
                // The request is cached before the permission prompt, so
                // onLocationPermissionResult can find it when the result comes back.
                pending = PendingConnect(ssid, password, security, hidden, callback)
            }
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION,
            )
            return
        }
        // The permission is already granted, so the connection is made right away in the same
        // call.
        connectLegacyNow(activity, ssid, password, security, hidden, callback)
    }

    private fun connectLegacyNow(
        activity: Activity,
        ssid: String,
        password: String,
        security: String,
        hidden: Boolean,
        callback: WifiConnectCallback,
    ) {
        val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm == null) {
            deliver(activity, callback, false, "无法获取 WIFI 服务")
            return
        }
        val cfg = WifiConfiguration().apply {
            // The SSID and the pre-shared key are wrapped in double quotes, the form
            // WifiConfiguration uses for plain-text values.
            SSID = "\"$ssid\""
            hiddenSSID = hidden
        }
        val sec = security.uppercase(Locale.ROOT).trim()
        // An open network uses KeyMgmt.NONE; every other accepted value takes the branch below
        // with a pre-shared key.
        val isOpen = sec.isEmpty() || sec == "NOPASS"
        if (isOpen) {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            // 4 = KeyMgmt.WPA2_PSK
            cfg.allowedKeyManagement.set(4)
            cfg.preSharedKey = "\"$password\""
        }
        @Suppress("DEPRECATION")
        val netId = wm.addNetwork(cfg)
        // addNetwork returns -1 when the system rejects the configuration.
        if (netId == -1) {
            deliver(activity, callback, false, "添加网络失败，请检查名称")
            return
        }
        // Passing true also asks the system to disable other configured networks; the returned
        // boolean becomes the reported success.
        @Suppress("DEPRECATION")
        val enabled = wm.enableNetwork(netId, true)
        deliver(
            activity, callback, enabled,
            if (enabled) "已连接 $ssid" else "连接失败，请检查密码或信号",
        )
    }

    private fun deliver(
        activity: Activity,
        callback: WifiConnectCallback,
        success: Boolean,
        message: String,
    ) {
        // runOnUiThread runs the callback at once when already on the UI thread and posts it
        // otherwise, so a result may arrive synchronously inside connect.
        activity.runOnUiThread { callback.onResult(success, message) }
    }

    /** 主动连接请求的超时（毫秒）。 */
    private const val SPECIFIER_TIMEOUT_MS = 30_000
}
