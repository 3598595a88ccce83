/*
 * Read-only view of the saved AdConfig for the SDK managers and ad views. Every getter reads the
 * row again through AdConfigDbHelper and returns "" instead of null. The saved config holds a
 * single SDK app id (adCode), which belongs to the current channel, so the CSJ, GDT and Baidu
 * app-id getters return the same value; Umeng has its own umengAppId.
 */
package com.zennerel.config;

import android.content.Context;
import android.text.TextUtils;

/**
 * 应用名、各渠道 appId 与广告代码位，均取自本地广告配置。
 */
public final class AppAdConfig {

    private AppAdConfig() {
    }

    public static String appName(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAppName());
    }

    public static String csjAppId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAdCode());
    }

    public static String gdtAppId(Context context) {
        return csjAppId(context);
    }

    public static String baiduAppId(Context context) {
        return csjAppId(context);
    }

    public static String umengAppId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getUmengAppId());
    }

    public static String splashCodeId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAdSplashCode());
    }

    public static String bannerCodeId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAdBannerCode());
    }

    /** 信息流代码位存于 adFreeCode。 */
    public static String feedCodeId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAdFreeCode());
    }

    public static String interstitialCodeId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAdInterstitialCode());
    }

    public static String rewardCodeId(Context context) {
        return nvl(AdConfigDbHelper.read(context).getAdRewardCode());
    }

    /** 以下三个为空时回退到激励代码位，与 MainActivity 的 getAdSlotIds 一致。 */
    public static String taskRewardCodeId(Context context) {
        AdConfig c = AdConfigDbHelper.read(context);
        return orReward(c.getAdTaskCode(), c);
    }

    public static String pureRewardCodeId(Context context) {
        AdConfig c = AdConfigDbHelper.read(context);
        return orReward(c.getAdPureCode(), c);
    }

    public static String downloadQuotaRewardCodeId(Context context) {
        AdConfig c = AdConfigDbHelper.read(context);
        return orReward(c.getAdDownloadCode(), c);
    }

    private static String orReward(String code, AdConfig c) {
        return TextUtils.isEmpty(code) ? nvl(c.getAdRewardCode()) : code;
    }

    private static String nvl(String s) {
        return s != null ? s : "";
    }
}
