/*
 * Initializes the Baidu mobile ads SDK in two stages, guarded by static flags shared across
 * threads. In the first stage, preInit or ensurePreInit set the WebView data directory, decide
 * whether this process may run the SDK, build one BDAdConfig and may call its preInit(). In the
 * second stage, once privacy consent is stored, initIfNeeded and ensureReady run any pending
 * preInit() and then init() on the main thread. The SDK's success listener sets initialized, which
 * ensureReady polls before answering its callback. revokePrivacyConsent clears consent and most
 * flags, so a later call can start init again.
 */
package com.quatatix.sdk.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.baidu.mobads.sdk.api.AdSettings;
import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.BDDialogParams;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.tornetra.miaosao.R;
import com.zennerel.config.AdSdkInitResultDbHelper;
import com.zennerel.config.AppAdConfig;

/**
 * 百度移动联盟 SDK 初始化入口：
 * <ul>
 *   <li>隐私同意状态管理（SP {@code ad_prefs#privacy_agreed}）；</li>
 *   <li>预初始化({@link #preInit})：构建 {@link BDAdConfig} 并调用一次 {@code BDAdConfig.preInit()}；</li>
 *   <li>完整初始化({@link #ensureReady}/{@link #ensureFullInit})：隐私同意后在主线程完成 {@code bdAdConfig.init()}，幂等。</li>
 * </ul>
 *
 * <p>仅当进程名为包名或以"包名:"开头时执行 {@code preInit()} / {@code init()}，其他进程标记为跳过。</p>
 */
public final class BaiduAdSdkManager {

    private static final String TAG = "BaiduAdSdkManager";

    private static final String SP_NAME = "ad_prefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    /**
     * Bound to the main looper, so posted init work and readiness polling always run on the UI
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Built at most once per process by buildBdConfigIfNeeded; revokePrivacyConsent does not clear
     * it.
     */
    private static BDAdConfig bdAdConfig;

    /** 预初始化流程已完成（或本进程已标记跳过）。 */
    private static volatile boolean preInited = false;
    /** 已真正调过 {@code BDAdConfig.preInit()}（仅需调用一次）。 */
    private static volatile boolean preInitInvoked = false;
    /** 已发起 {@code bdAdConfig.init()}。 */
    private static volatile boolean initPosted = false;
    /** init 成功后置位。 */
    private static volatile boolean initialized = false;
    /** 当前进程不满足执行条件而跳过百度初始化；一旦置位，{@link #isInitialized()} 总返回 true。 */
    private static volatile boolean skippedInThisProcess = false;

    private BaiduAdSdkManager() {}

    public static void init(Context context) {
        initIfNeeded(context);
    }

    /** 是否已执行百度 SDK 完整初始化。 */
    public static boolean isInitialized() {
        // A skipped process reports true here even though init() never ran in it.
        return skippedInThisProcess || initialized;
    }

    /**
     * 读取 / 设置隐私同意状态（SP {@code ad_prefs#privacy_agreed}）。
     */
    public static boolean isPrivacyAgreed(Context context) {
        if (context == null) {
            return false;
        }
        // Reads through the application context so every caller sees the same preferences file; a
        // missing key counts as not agreed.
        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        if (context == null) {
            return;
        }
        // apply() writes to disk asynchronously, but in-memory preferences see the new value at
        // once, so an initIfNeeded right after this call reads it.
        context.getApplicationContext()
            .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PRIVACY_AGREED, agreed)
            .apply();
    }

    /**
     * 预初始化百度 SDK：先配置多进程 WebView 数据目录；不满足执行条件的进程仅标记跳过，
     * 否则构建配置并调用一次 {@code BDAdConfig.preInit()}。
     */
    public static void preInit(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Runs before the process check, so secondary processes get their WebView suffix even when
        // Baidu is skipped there.
        configureWebViewForMultiProcessIfNeeded(app);

        if (!shouldRunBaiduInThisProcess(app)) {
            skippedInThisProcess = true;
            // Setting preInited stops a later ensurePreInit from repeating the WebView and process
            // work.
            preInited = true;
            return;
        }

        // Unlike ensurePreInit, this path calls preInit() whatever the consent state is.
        synchronized (BaiduAdSdkManager.class) {
            buildBdConfigIfNeeded(app);
            invokePreInitOnce();
        }
        preInited = true;
    }

    /**
     * Returns at once when preInited is already set, so through this method the WebView setup and
     * process check run at most once.
     */
    private static synchronized void ensurePreInit(Context context) {
        if (preInited) {
            return;
        }
        Context app = context.getApplicationContext();
        configureWebViewForMultiProcessIfNeeded(app);
        if (!shouldRunBaiduInThisProcess(app)) {
            skippedInThisProcess = true;
            preInited = true;
            return;
        }
        buildBdConfigIfNeeded(app);
        // When consent is already stored, preInit() is left to postInitIfNeeded, which calls it
        // just before init().
        if (!isPrivacyAgreed(context)) {
            invokePreInitOnce();
        }
        preInited = true;
    }

    /**
     * 确保已预初始化；隐私已同意时在主线程发起完整初始化。
     */
    public static void initIfNeeded(Context context) {
        if (context == null) {
            return;
        }
        ensurePreInit(context);
        if (!isPrivacyAgreed(context)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        Runnable initRun = () -> postInitIfNeeded(appContext);
        // On the main thread the init starts inline; on any other thread it is queued on
        // MAIN_HANDLER.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initRun.run();
        } else {
            MAIN_HANDLER.post(initRun);
        }
    }

    public static void ensureFullInit(Context context) {
        initIfNeeded(context);
    }

    /**
     * 在主线程确认隐私已同意并等待百度初始化完成后回调 ready；本进程跳过百度初始化时立即回调 ready，
     * 未同意隐私或初始化超时、出错时回调 failed。
     */
    public static void ensureReady(Context context, ReadyCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        // All work runs inside a main-thread post, so the callback is invoked on the main thread
        // even for immediate answers.
        MAIN_HANDLER.post(() -> {
            try {
                ensurePreInit(context);
                if (!isPrivacyAgreed(context)) {
                    callback.onFailed();
                    return;
                }
                if (!shouldRunBaiduInThisProcess(context.getApplicationContext())) {
                    callback.onReady();
                    return;
                }
                // After a revoke, initialized is false again, so this waits for a new init()
                // success.
                if (initialized) {
                    callback.onReady();
                    return;
                }
                postInitIfNeeded(context.getApplicationContext());
                // The SDK's fail() listener sets no flag, so a failed init reaches the caller here
                // only as a timeout.
                waitForInitialized(callback, 0);
            } catch (Throwable e) {
                Log.w(TAG, "ensureReady failed", e);
                callback.onFailed();
            }
        });
    }

    /** 每 120ms 轮询一次初始化状态，最多 80 次后回调失败。 */
    private static void waitForInitialized(ReadyCallback callback, int attempt) {
        // Attempt 0 checks at once and each retry waits 120 ms, so failure is reported about 9.6 s
        // after the first check.
        if (initialized) {
            callback.onReady();
            return;
        }
        if (attempt >= 80) {
            callback.onFailed();
            return;
        }
        MAIN_HANDLER.postDelayed(
            () -> waitForInitialized(callback, attempt + 1),
            120L
        );
    }

    /**
     * API 28+ 时通过 {@link WebView#setDataDirectorySuffix(String)} 给非主进程设置独立的 WebView 数据目录。
     */
    private static void configureWebViewForMultiProcessIfNeeded(Context context) {
        // WebView.setDataDirectorySuffix must be called before any WebView is created in the
        // process, otherwise it throws IllegalStateException; the process named after the package
        // keeps the default directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (!context.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * 判断当前进程是否应执行 {@code BDAdConfig.preInit()} / {@code init()}：
     * 进程名为包名或以"包名:"开头时执行。
     */
    private static boolean shouldRunBaiduInThisProcess(Context app) {
        String procName = resolveProcessName(app);
        String pkg = app.getPackageName();
        if (procName == null) {
            // 进程名未知时按需执行
            return true;
        }
        // The ":" in the prefix keeps a process whose name merely begins with the package name
        // (without the separator) from matching.
        return procName.equals(pkg) || procName.startsWith(pkg + ":");
    }

    private static String resolveProcessName(Context app) {
        // Below API 28 the package name is returned, so every process counts as the main one and
        // runs the SDK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return app.getPackageName();
    }

    /** 真正调过 {@code BDAdConfig.preInit()} 后置位，避免重复调用。 */
    private static synchronized void invokePreInitOnce() {
        // Does nothing before the config is built, which is why callers build it first.
        if (bdAdConfig == null || preInitInvoked) {
            return;
        }
        bdAdConfig.preInit();
        preInitInvoked = true;
    }

    /**
     * 构建 {@link #bdAdConfig}（不触发 {@code preInit/init}），并设置通知图标与权限开关。
     */
    private static synchronized void buildBdConfigIfNeeded(Context app) {
        if (bdAdConfig != null) {
            return;
        }
        Log.d(TAG, "百度网盟 SDK 初始化开始");
        // The listener's success() is the only place initialized becomes true, and it sets the
        // flag under the class lock.
        bdAdConfig = new BDAdConfig.Builder()
            .setAppName(AppAdConfig.appName(app))
            .setAppsid(AppAdConfig.baiduAppId(app))
            .setBDAdInitListener(new BDAdConfig.BDAdInitListener() {
                @Override
                public void success() {
                    synchronized (BaiduAdSdkManager.class) {
                        initialized = true;
                    }
                    Log.d(TAG, "百度网盟 SDK 初始化成功");
                    AdSdkInitResultDbHelper.record(app, "baidu", true, "");
                }

                @Override
                public void fail() {
                    Log.w(TAG, "百度网盟 SDK 初始化失败");
                    AdSdkInitResultDbHelper.record(app, "baidu", false, "");
                }
            })
            .setDialogParams(new BDDialogParams.Builder()
                .setDlDialogType(0)
                .setDlDialogAnimStyle(0)
                .build())
            .setWXAppid("")
            .setDebug(false)
            .build(app);
        // A failure here is swallowed so that the permission settings below are still applied.
        try {
            AdSettings.setNotificationIcon(R.mipmap.ic_launcher);
        } catch (Throwable ignore) {
            // 设置通知图标失败时忽略
        }

        // Device-ID reading is enabled; app list, location and storage access are disabled for the
        // SDK.
        MobadsPermissionSettings.setPermissionReadDeviceID(true);
        MobadsPermissionSettings.setPermissionAppList(false);
        MobadsPermissionSettings.setPermissionLocation(false);
        MobadsPermissionSettings.setPermissionStorage(false);
    }

    /**
     * 在主线程执行完整初始化：先确保 {@code bdAdConfig} 已构建，再调 {@code preInit()}（如未调过）后调 {@code init()}。
     * 仅在满足执行条件的进程中执行，且只发起一次。
     */
    private static synchronized void postInitIfNeeded(Context app) {
        if (!shouldRunBaiduInThisProcess(app)) {
            return;
        }
        buildBdConfigIfNeeded(app);
        // initPosted is set before init() runs, so a throwing init() is not retried until
        // revokePrivacyConsent clears the flag.
        if (initPosted) {
            return;
        }
        initPosted = true;
        Runnable initRun = () -> {
            try {
                BDAdConfig config;
                synchronized (BaiduAdSdkManager.class) {
                    buildBdConfigIfNeeded(app);
                    config = bdAdConfig;
                    if (config == null) {
                        return;
                    }
                    // preInit() must come before init(); this covers the case where consent was
                    // stored early and ensurePreInit skipped preInit().
                    if (!preInitInvoked) {
                        config.preInit();
                        preInitInvoked = true;
                    }
                }
                // Called outside the lock; the outcome arrives later through the listener built in
                // buildBdConfigIfNeeded.
                config.init();
            } catch (Throwable e) {
                Log.w(TAG, "bdAdConfig.init failed", e);
            }
        };
        // On the main thread the runnable runs while this synchronized method still holds the
        // class lock; Java monitors are reentrant, so the inner synchronized block proceeds.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initRun.run();
        } else {
            MAIN_HANDLER.post(initRun);
        }
    }

    /**
     * 撤回隐私同意，并重置本类的初始化标记。
     */
    public static synchronized void revokePrivacyConsent(Context context) {
        setPrivacyAgreed(context, false);
        // preInited and bdAdConfig are kept; clearing preInitInvoked makes the next
        // postInitIfNeeded call preInit() again on the same config before init().
        initPosted = false;
        initialized = false;
        skippedInThisProcess = false;
        preInitInvoked = false;
    }

    /**
     * ensureReady reports back through this interface on the main thread.
     */
    public interface ReadyCallback {
        void onReady();
        void onFailed();
    }
}
