/*
 * Front door to the saved advertising configuration. The channel number (1 CSJ, 2 GDT, 3 Baidu,
 * 0 Umeng) picks which SDK manager initAd starts and whose consent getProvider withdraws. The
 * switches read AdConfig through AdConfigDbHelper on every call, so a config saved by
 * refreshFromRemote or the splash screen takes effect on the next read.
 */
package com.zennerel.config;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quatatix.sdk.config.BaiduAdSdkManager;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.umeng.sdk.config.UmAdSdkManager;
import com.velvolor.sdk.config.GdtAdSdkManager;
import com.zennerel.activity.SplashAdActivity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 广告统一入口：按本地配置的渠道初始化对应 sdk，并提供各广告位开关。
 */
public final class AdSdkManager {

    /**
     * Each call to getAdChannel reads the saved channel again, so initAd and getProvider follow
     * the value stored at that moment. Every switch pairs the master adStatus with one slot
     * status, and both must equal 1. refreshFromRemote does its work on a thread named
     * refreshAdConfig. It saves a config only after an HTTP 200 reply whose JSON code passes and
     * which SplashAdActivity.parseAdConfigFromJson has filled.
     */
    private static final String TAG = "AdSdkManager";

    private AdSdkManager() {
    }

    /** 撤回当前渠道 sdk 的隐私同意。 */
    public interface Provider {
        void revokePrivacyConsent(Context context);
    }

    /**
     * 启动当前渠道的 sdk。CSJ 的 init 只调 TTAdSdk.init，所以走 ensureReady 才会 start。
     */
    public static void initAd(Activity activity) {
        // Any channel other than 1, 2 or 3 falls to the default branch and starts Umeng, including
        // a stored value that normalizeAdChannel never saw.
        switch (getAdChannel(activity)) {
            case 1:
                // Both callbacks only log, so a failed CSJ start leaves nothing for the caller to
                // react to.
                CsjAdSdkManager.ensureReady(activity, new CsjAdSdkManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        Log.i(TAG, "穿山甲 sdk 已就绪");
                    }

                    @Override
                    public void onFailed() {
                        Log.w(TAG, "穿山甲 sdk 启动失败");
                    }
                });
                break;
            case 2:
                // GDT and Baidu are started with plain init calls and give no ready or failed
                // answer here.
                GdtAdSdkManager.init(activity);
                break;
            case 3:
                BaiduAdSdkManager.init(activity);
                break;
            default:
                UmAdSdkManager.initIfNeeded(activity);
        }
    }

    public static int getAdChannel(Context context) {
        return AdConfigDbHelper.readAdChannel(context);
    }

    /** 1 穿山甲、2 优量汇、3 百度，其余均归为 0（友盟）。 */
    public static int normalizeAdChannel(int adType) {
        // For example, 2 stays 2, while 5 or -1 become 0 and so select Umeng.
        return adType >= 1 && adType <= 3 ? adType : 0;
    }

    public static AdConfig getAdConfig(Context context) {
        return AdConfigDbHelper.read(context);
    }

    public static void saveAdConfig(Context context, AdConfig config) {
        AdConfigDbHelper.write(context, config);
    }

    public static boolean hasCachedAdConfig(Context context) {
        return AdConfigDbHelper.hasRemoteCached(context);
    }

    /** 总开关：adStatus == 1；其余开关都要先过这一项。 */
    public static boolean isAdEnabled(Context context) {
        // For example, adStatus 0 with adBannerStatus 1 still turns banners off.
        return getAdConfig(context).getAdStatus() == 1;
    }

    public static boolean isSplashEnabled(Context context) {
        AdConfig c = getAdConfig(context);
        return c.getAdStatus() == 1 && c.getAdSplashStatus() == 1;
    }

    public static boolean isBannerEnabled(Context context) {
        AdConfig c = getAdConfig(context);
        return c.getAdStatus() == 1 && c.getAdBannerStatus() == 1;
    }

    public static boolean isInterstitialEnabled(Context context) {
        AdConfig c = getAdConfig(context);
        return c.getAdStatus() == 1 && c.getAdIntersStatus() == 1;
    }

    public static boolean isRewardEnabled(Context context) {
        AdConfig c = getAdConfig(context);
        return c.getAdStatus() == 1 && c.getAdRewardStatus() == 1;
    }

    /** 信息流开关对应 adFreeStatus（信息流代码位也是 adFreeCode）。 */
    public static boolean isFeedEnabled(Context context) {
        AdConfig c = getAdConfig(context);
        return c.getAdStatus() == 1 && c.getAdFreeStatus() == 1;
    }

    /**
     * 在子线程拉取远端配置，解析方式与开屏页相同（code 缺省、0 或 200 视为成功），成功后写入本地。
     * 失败只记日志，保留本地配置。
     */
    public static void refreshFromRemote(Context context) {
        // Only the application context is captured, so the background thread holds no Activity
        // that was passed in.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(AdConfigRemoteParams.buildGetAdConfigUrl(app)).openConnection();
                // Each timeout is 2 s, one for connecting and one for each read, so a dead server
                // ends the thread quickly.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setRequestProperty("appName", app.getPackageName());
                // On a non-200 status the thread logs and returns, and the finally block still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "refreshFromRemote code=" + connection.getResponseCode());
                    return;
                }
                StringBuilder raw = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // The lines are joined without newlines, which is harmless between JSON tokens.
                for (String line; (line = reader.readLine()) != null; ) {
                    raw.append(line);
                }
                // The trim drops surrounding whitespace before parsing, and malformed JSON throws
                // into the catch below, which keeps the local config.
                JSONObject root = new JSONObject(raw.toString().trim());
                // A missing code reads as 0 and counts as success, while a code such as 500
                // returns before anything is saved.
                int code = root.optInt("code", 0);
                if (code != 0 && code != 200) {
                    Log.w(TAG, "refreshFromRemote code=" + code + ", 保留本地配置");
                    return;
                }
                // The parsed values go into a new AdConfig rather than the saved one, and that
                // object is then written.
                AdConfig config = new AdConfig();
                SplashAdActivity.parseAdConfigFromJson(root, config);
                saveAdConfig(app, config);
            } catch (Exception e) {
                // Network, parse and save errors all end up here, so the stored configuration is
                // left as it was.
                Log.w(TAG, "refreshFromRemote failed, 保留本地配置", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "refreshAdConfig").start();
    }

    /** 读取口令与广告模式字段；缺省时数字为 0、文本为 null。 */
    public static void applyAppAdModeFromData(JSONObject data, AdConfig config) {
        // This only sets fields on the config passed in and does not save it. The caller decides
        // when to write.
        config.setCmdStatus(data.optInt("cmdStatus", 0));
        config.setCmdKey(data.optString("cmdKey", null));
        config.setCmdTouch(data.optInt("cmdTouch", 0));
        config.setAdMode(data.optInt("adMode", 0));
        config.setAdTouch(data.optInt("adTouch", 0));
        config.setAppAdModeVersion(data.optString("appAdModeVersion", null));
    }

    /** 各渠道 sdk 共用 ad_prefs#privacy_agreed，按渠道选对应管理类清除。 */
    public static Provider getProvider(Context context) {
        // The channel is read once, when the provider is created. A provider kept after the
        // channel changes still clears consent through the earlier channel's manager.
        switch (getAdChannel(context)) {
            case 1:
                return c -> CsjAdSdkManager.setPrivacyAgreed(c, false);
            case 2:
                return c -> GdtAdSdkManager.setPrivacyAgreed(c, false);
            case 3:
                return c -> BaiduAdSdkManager.setPrivacyAgreed(c, false);
            default:
                return c -> UmAdSdkManager.setPrivacyAgreed(c, false);
        }
    }
}
