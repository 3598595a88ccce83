/*
 * Builds the ad config request URL and looks up the device's IPv6 address. The server base URL
 * comes from the Java system property miaosao.adconfig.url, so a run can point it at any host;
 * without it the default is http://localhost:8089.
 */
package com.zennerel.config;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 远端广告配置请求参数。
 */
public final class AdConfigRemoteParams {

    private static final String TAG = "AdConfigRemoteParams";

    private AdConfigRemoteParams() {
    }

    /** 例如 http://localhost:8089/api/ad/config?packageName=com.tornetra.miaosao&channel=1 */
    public static String buildGetAdConfigUrl(Context context) {
        return System.getProperty("miaosao.adconfig.url", "http://localhost:8089") + "/api/ad/config"
                + "?packageName=" + Uri.encode(context.getPackageName())
                + "&channel=" + AdSdkManager.getAdChannel(context);
    }

    /**
     * 阻塞查询本机全局 IPv6 地址（跳过回环与链路本地地址，去掉 %scope）；没有时返回 ""。
     */
    public static String resolveIpv6() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet6Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        String host = addr.getHostAddress();
                        int scope = host.indexOf('%');
                        return scope >= 0 ? host.substring(0, scope) : host;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveIpv6 failed", e);
        }
        return "";
    }
}
