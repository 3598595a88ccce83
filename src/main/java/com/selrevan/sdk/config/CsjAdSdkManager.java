/*
 * Gates setup of the ad SDK behind a consent flag kept in SharedPreferences, and reports readiness
 * to business code through a ReadyCallback. ensureReady checks consent and calls initIfNeeded,
 * which builds the config and calls TTAdSdk.init once. It then answers at once, joins a start
 * already under way by polling, or calls TTAdSdk.start itself and polls isSdkReady until ready or
 * out of retries. The three volatile static flags are shared by all callers and are only written
 * while holding the class monitor. revokePrivacyConsent clears consent and all flags, so a later
 * consent runs init again.
 */
package com.selrevan.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.zennerel.config.AdSdkInitResultDbHelper;
import com.zennerel.config.AppAdConfig;

/**
 * 工具类：统一初始化和启动穿山甲 sdk
 *
 * <p>业务层只需调用 ensureReady() 并传入回调即可。
 */
public final class CsjAdSdkManager {

    private static final String TAG = "CsjAdSdkManager";

    private CsjAdSdkManager() {}

    /** sdk 就绪回调 */
    public interface ReadyCallback {
        void onReady();

        void onFailed();
    }

    /**
     * True once TTAdSdk.init has returned in this process since the last revoke; while true,
     * initIfNeeded does nothing.
     */
    private static volatile boolean initialized = false;
    /**
     * True from the moment one ensureReady call claims the start until start succeeds or fails,
     * or polling ends; while true, other callers poll instead of calling TTAdSdk.start again.
     */
    private static volatile boolean starting = false;
    /**
     * Set on start success or when polling sees isSdkReady; the fast path in ensureReady needs it
     * together with the SDK's own ready check.
     */
    private static volatile boolean started = false;
    /**
     * Retries of waitForReady are posted here, so every poll after the first, and any callback it
     * makes, runs on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 初始化入口，等同于 initIfNeeded。
     *
     * @param context 上下文
     */
    public static void init(android.content.Context context) {
        initIfNeeded(context);
    }

    /**
     * sdk 是否已初始化
     *
     * @return true 表示已初始化
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 初始化sdk
     *
     * @param context Context
     */
    public static synchronized void initIfNeeded(android.content.Context context) {
        // 如果用户不同意隐私政策,则不初始化穿山甲 sdk
        if (!isPrivacyAgreed(context) || initialized) {
            return;
        }
        // Built only on the first call after consent: app id and name come from AppAdConfig,
        // mediation is on, logging and multi-process support are off, and privacy answers come
        // from buildCustomController.
        TTAdConfig config =
                new TTAdConfig.Builder()
                        .appId(AppAdConfig.csjAppId(context))
                        .appName(AppAdConfig.appName(context))
                        .useMediation(true) // 是否启用聚合sdk
                        .debug(false) // 是否启用打印 log
                        .supportMultiProcess(false) // 是否启用多进程
                        .customController(buildCustomController()) // 隐私控制
                        .build();
        // 初始化穿山甲 sdk
        TTAdSdk.init(context.getApplicationContext(), config);
        // Set only after TTAdSdk.init returns, so if init throws the flag stays false and the next
        // call tries again.
        initialized = true;
    }

    /**
     * 判断用户是否同意隐私政策
     *
     * @param context 上下文
     * @return true 表示用户已同意隐私政策
     */
    public static boolean isPrivacyAgreed(android.content.Context context) {
        // Consent is stored in the "ad_prefs" file under "privacy_agreed"; a missing key reads as
        // false, so a fresh install counts as not agreed.
        SharedPreferences sp = context.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE);
        return sp.getBoolean("privacy_agreed", false);
    }

    /**
     * 设置用户是否同意隐私政策
     *
     * @param context 上下文
     * @param agreed 是否同意
     */
    public static void setPrivacyAgreed(android.content.Context context, boolean agreed) {
        SharedPreferences sp = context.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so isPrivacyAgreed sees the new value right away in this process.
        sp.edit().putBoolean("privacy_agreed", agreed).apply();
    }

    /**
     * Clears consent and resets all three flags under the class monitor; it calls nothing on the
     * SDK, so after consent is given again, initIfNeeded calls TTAdSdk.init again.
     */
    public static synchronized void revokePrivacyConsent(Context context) {
        setPrivacyAgreed(context, false);
        initialized = false;
        starting = false;
        started = false;
    }

    /**
     * 确保sdk已启动且可用;未初始化时自动 start/init。
     *
     * @param context 上下文
     * @param callback 回调
     */
    public static void ensureReady(android.content.Context context, ReadyCallback callback) {
        // 如果用户未同意隐私政策,则无法初始化穿山甲 sdk
        if (!isPrivacyAgreed(context)) {
            Log.e(TAG, "用户未同意隐私政策,无法初始化穿山甲 sdk");
            // Fails synchronously on the caller's thread without touching any flag.
            callback.onFailed();
            return;
        }
        // 尝试直接初始化,再检查就绪
        initIfNeeded(context);
        // 同步判断是否已经就绪,或者正在启动
        synchronized (CsjAdSdkManager.class) {
            // Both checks must pass; if started is true but the SDK reports not ready, control
            // falls through and, unless a start is running, start is called again.
            if (started && TTAdSdk.isSdkReady()) {
                Log.i(TAG, "穿山甲 sdk 已初始化完成");
                callback.onReady();
                return;
            }
            // 正在启动直接等待
            if (starting) {
                Log.i(TAG, "穿山甲 sdk 正在初始化中");
                // Joins the start already under way by polling from retry 0, with its own 20-retry
                // budget.
                waitForReady(callback, 0);
                return;
            }
            // Claiming the start inside the lock means that of several concurrent callers only one
            // reaches TTAdSdk.start.
            starting = true;
        }
        // 开始启动sdk
        TTAdSdk.start(
                new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        Log.i(TAG, "穿山甲 sdk 初始化成功");
                        AdSdkInitResultDbHelper.record(context, "csj", true, "");
                        // 启动成功后再轮询 ready 状态
                        synchronized (CsjAdSdkManager.class) {
                            started = true;
                            starting = false;
                        }
                        // Success alone does not call onReady; that happens only once isSdkReady
                        // is true, or onFailed after 20 retries.
                        waitForReady(callback, 0);
                    }

                    @Override
                    public void fail(int code, String msg) {
                        Log.e(
                                TAG,
                                "穿山甲 sdk 初始化失败: "
                                        + code
                                        + ", "
                                        + msg
                                        + ",请检查穿山甲 sdk 是否配置正确");
                        AdSdkInitResultDbHelper.record(context, "csj", false, code + ", " + msg);
                        synchronized (CsjAdSdkManager.class) {
                            // Both flags are cleared so the next ensureReady call starts from
                            // scratch; callers already polling are not told directly and keep
                            // polling until ready or out of retries.
                            started = false;
                            starting = false;
                        }
                        callback.onFailed();
                    }
                });
    }

    /**
     * 等待sdk初始化完成，每 120ms 轮询一次，最多重试 20 次
     *
     * @param callback 回调
     * @param retryCount 重试次数
     */
    private static void waitForReady(ReadyCallback callback, int retryCount) {
        if (TTAdSdk.isSdkReady()) {
            synchronized (CsjAdSdkManager.class) {
                started = true;
                starting = false;
            }
            callback.onReady();
            return;
        }
        if (retryCount >= 20) {
            synchronized (CsjAdSdkManager.class) {
                // On timeout only starting is cleared; started keeps whatever value start success
                // gave it.
                starting = false;
            }
            callback.onFailed();
            return;
        }
        MAIN_HANDLER.postDelayed(() -> waitForReady(callback, retryCount + 1), 120L);
    }

    /**
     * 获取隐私控制配置
     *
     * @return 隐私控制配置
     */
    private static TTCustomController buildCustomController() {
        // Returns true for Wi-Fi state, external writes, Android ID, phone state and location, and
        // false for alist; the mediation config does not limit personal ads and turns programmatic
        // recommendation on.
        return new TTCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return true;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return true;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseLocation() {
                return true;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }
                };
            }
        };
    }
}
