/*
 * Gates setup of the Umeng SDK behind the consent flag kept in SharedPreferences "ad_prefs", like
 * the other channel managers. initIfNeeded initialises UMConfigure with the Umeng app id from the
 * saved ad config and then the union SDK, once per process; the outcome is recorded under "umeng"
 * in AdSdkInitResultDbHelper, and a failed init is tried again on the next call. ensureReady
 * answers onReady or onFailed on the main thread.
 */
package com.umeng.sdk.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.union.UMUnionSdk;
import com.zennerel.config.AdSdkInitResultDbHelper;
import com.zennerel.config.AppAdConfig;

/**
 * 工具类：统一初始化友盟 sdk
 */
public final class UmAdSdkManager {

    private static final String TAG = "UmAdSdkManager";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * True once UMConfigure accepted the app id; while true, initIfNeeded does nothing.
     */
    private static volatile boolean initialized = false;

    private UmAdSdkManager() {}

    /** sdk 就绪回调 */
    public interface ReadyCallback {
        void onReady();

        void onFailed();
    }

    /**
     * 初始化友盟 sdk；未同意隐私政策或已初始化时不做任何事。
     */
    public static synchronized void initIfNeeded(Context context) {
        if (initialized || !isPrivacyAgreed(context)) {
            return;
        }
        Context app = context.getApplicationContext();
        String appId = AppAdConfig.umengAppId(context);
        UMConfigure.init(app, appId, "official", UMConfigure.DEVICE_TYPE_PHONE, "");
        UMUnionSdk.init(app);
        initialized = UMConfigure.getInitStatus();
        String message = initialized ? "ok" : "init failed, app id: " + appId;
        Log.i(TAG, "友盟 sdk 初始化: " + message);
        AdSdkInitResultDbHelper.record(context, "umeng", initialized, message);
    }

    /**
     * Consent is stored in the "ad_prefs" file under "privacy_agreed"; a missing key reads as
     * false.
     */
    public static boolean isPrivacyAgreed(Context context) {
        return context.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        context.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", agreed).apply();
    }

    /**
     * 确保 sdk 已初始化；没有隐私同意或初始化失败时回调 onFailed。回调总在主线程。
     */
    public static void ensureReady(Context context, ReadyCallback callback) {
        if (!isPrivacyAgreed(context)) {
            Log.e(TAG, "用户未同意隐私政策,无法初始化友盟 sdk");
        }
        initIfNeeded(context);
        MAIN_HANDLER.post(initialized ? callback::onReady : callback::onFailed);
    }

    /**
     * Called just before the app kills its own process; the stand-in SDK keeps nothing to flush,
     * so this only logs.
     */
    public static void onKillProcess(Context context) {
        Log.i(TAG, "onKillProcess");
    }
}
