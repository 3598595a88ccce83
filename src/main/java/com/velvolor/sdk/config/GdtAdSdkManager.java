/*
 * Brings up the GDT ad SDK in two stages behind a stored privacy flag. A pre-init step, run once
 * through ensurePreInit, only gives WebView a per-process data directory. The full start runs on
 * the main thread only after privacy is agreed, calling initWithoutStart once and then start.
 * Shared static flags track progress: initWithoutStartDone, starting while a start is pending, and
 * started once the SDK reports success. Callers either fire and forget through init, initIfNeeded
 * or ensureFullInit, or wait with ensureReady, which answers onReady or onFailed on the main
 * thread.
 */
package com.velvolor.sdk.config;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.zennerel.config.AdSdkInitResultDbHelper;
import com.zennerel.config.AppAdConfig;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

/**
 * 优量汇(GDT) 初始化管理
 * 策略：预初始化 + 隐私同意后完整初始化(initWithoutStart + start)。
 */
public final class GdtAdSdkManager {
    private static final String TAG = "GdtAdSdkManager";

    private static volatile boolean preInited;
    /**
     * Stays true after a failed start, so a later retry calls only start without repeating
     * initWithoutStart.
     */
    private static volatile boolean initWithoutStartDone;
    /**
     * True from just before GDTAdSdk.start until its listener reports success or failure; together
     * with started it keeps a second start from running and tells waiters whether to keep polling.
     */
    private static volatile boolean starting;
    private static volatile boolean started;

    /**
     * Full init and every ensureReady step run on the main looper through this handler, so SDK
     * start and ReadyCallback calls happen on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private GdtAdSdkManager() {}

    public static void init(Context context) {
        initIfNeeded(context);
    }

    /**
     * True only after the start listener has reported success; a pending or failed start reads
     * false.
     */
    public static boolean isInitialized() {
        return started;
    }

    /**
     * Reads the consent flag from the app-wide ad_prefs file; it defaults to false, so nothing
     * past pre-init runs until setPrivacyAgreed(context, true) has been called.
     */
    public static boolean isPrivacyAgreed(Context context) {
        if (context == null) {
            return false;
        }
        return context.getApplicationContext()
                .getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
                .getBoolean("privacy_agreed", false);
    }

    /**
     * apply makes the new value visible to the next isPrivacyAgreed call at once while the disk
     * write finishes in the background. Storing consent does not start the SDK; a later init call
     * is still needed.
     */
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        if (context == null) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences("ad_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("privacy_agreed", agreed)
                .apply();
    }

    public static void preInit(Context context) {
        configureWebViewForMultiProcessIfNeeded(context.getApplicationContext());
        preInited = true;
    }

    /**
     * Synchronized so concurrent first callers run preInit once; later calls only read the flag.
     */
    private static synchronized void ensurePreInit(Context context) {
        if (!preInited) {
            preInit(context);
        }
    }

    /**
     * Without consent it returns after pre-init only. The full init gets the application context
     * and runs inline when already on the main thread, or is posted to it otherwise.
     */
    public static void initIfNeeded(Context context) {
        if (context == null) {
            return;
        }
        ensurePreInit(context);
        if (!isPrivacyAgreed(context)) {
            return;
        }
        Runnable task = () -> ensureFullInitOnMainThread(context.getApplicationContext());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    /**
     * Ends the same way as initIfNeeded; its own consent check only returns earlier before
     * delegating.
     */
    public static void ensureFullInit(Context context) {
        if (context == null) {
            return;
        }
        ensurePreInit(context);
        if (!isPrivacyAgreed(context)) {
            return;
        }
        initIfNeeded(context);
    }

    public interface ReadyCallback {
        void onReady();
        void onFailed();
    }

    /**
     * Always posts, so callbacks arrive asynchronously on the main thread even when called there.
     * Order of decisions: no consent fails; already started succeeds; otherwise start is kicked
     * off, and if it finished synchronously that succeeds, if no start is pending afterwards (it
     * failed) that fails, else polling begins. Any throwable on the way is logged and becomes
     * onFailed.
     */
    public static void ensureReady(Context context, ReadyCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        MAIN_HANDLER.post(() -> {
            try {
                ensurePreInit(context);
                if (!isPrivacyAgreed(context)) {
                    callback.onFailed();
                    return;
                }
                if (started) {
                    callback.onReady();
                    return;
                }
                ensureFullInitOnMainThread(context.getApplicationContext());
                if (started) {
                    callback.onReady();
                    return;
                }
                if (!starting) {
                    callback.onFailed();
                    return;
                }
                waitForStarted(callback, 0);
            } catch (Throwable e) {
                Log.w(TAG, "ensureReady failed", e);
                callback.onFailed();
            }
        });
    }

    /**
     * Polls every 120 ms: attempt 0 checks at once, and attempt 50, about six seconds later, fails
     * if the SDK still has not started. A failed start clears starting and ends the wait early with
     * onFailed.
     */
    private static void waitForStarted(ReadyCallback callback, int attempt) {
        if (started) {
            callback.onReady();
            return;
        }
        if (!starting || attempt >= 50) {
            callback.onFailed();
            return;
        }
        MAIN_HANDLER.postDelayed(() -> waitForStarted(callback, attempt + 1), 120L);
    }

    /**
     * Only on API 28 and up, and only in a process whose name differs from the package name,
     * WebView gets that process name as its data directory suffix; this has to happen before any
     * WebView is created in the process.
     */
    private static void configureWebViewForMultiProcessIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String processName = Application.getProcessName();
        if (!context.getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }
    }

    private static void configureGlobalSettings() {
        GlobalSetting.setChannel(1);
        GlobalSetting.setEnableMediationTool(true);
        GlobalSetting.setEnableCollectAppInstallStatus(true);
    }

    /**
     * Synchronized on the class like the listener blocks, so started and starting change together.
     * starting is set before start is called, so any later call sees a pending start and returns;
     * the listener clears it on either outcome, which lets a later call retry after a failure.
     */
    private static synchronized void ensureFullInitOnMainThread(Context appContext) {
        if (started || starting) {
            return;
        }
        configureGlobalSettings();
        if (!initWithoutStartDone) {
            Log.i(TAG, "优量汇 GDTAdSdk 开始 initWithoutStart");
            GDTAdSdk.initWithoutStart(appContext, AppAdConfig.gdtAppId(appContext));
            initWithoutStartDone = true;
        }
        starting = true;
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                synchronized (GdtAdSdkManager.class) {
                    started = true;
                    starting = false;
                }
                Log.d(TAG, "GDTAdSdk.start 成功");
                AdSdkInitResultDbHelper.record(appContext, "gdt", true, "");
            }

            @Override
            public void onStartFailed(Exception e) {
                synchronized (GdtAdSdkManager.class) {
                    started = false;
                    starting = false;
                }
                Log.w(TAG, "GDTAdSdk.start 失败", e);
                AdSdkInitResultDbHelper.record(appContext, "gdt", false, String.valueOf(e));
            }
        });
    }
}
