/*
 * Runs the launch splash screen: it obtains privacy consent, refreshes the ad configuration from a
 * server, preloads and shows one splash ad from the configured channel, then opens MainActivity.
 * Control runs from onCreate through the channel's privacy check (with a dialog if needed) into
 * fetchRemoteAdConfigThenContinue, then continueWithLocalConfigOrSkip,
 * continueAfterPrivacyGranted, a startLoadWhenReady method and a loadSplashAd method, whose SDK
 * callbacks hand a preloaded ad to tryShowPreloadedSplashAd. Display waits until both the Flutter
 * engine warmup and the ad preload have set their flags. Each navigation to MainActivity goes
 * through one of six go-home methods, all guarded by the shared finished flag and all clearing
 * every main-handler callback, so pending timeouts cannot start a second navigation. Per-channel
 * can-jump flags, toggled by onPause, onResume and ad dismissal, hold navigation back until the
 * activity is in the foreground again.
 */
package com.zennerel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo;
import com.common.internal.FlutterEngineWarmup;
import com.common.internal.activity.PrivacyWebViewActivity;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.selrevan.sdk.utils.CsjUIUtils;
import com.velvolor.sdk.config.GdtAdSdkManager;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.miaosao.R;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.config.AdConfig;
import com.zennerel.config.AdConfigRemoteParams;
import com.zennerel.config.AdSdkManager;
import com.zennerel.config.AppAdConfig;
import com.quatatix.sdk.config.BaiduAdSdkManager;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.sdk.config.UmAdSdkManager;
import com.umeng.union.UMSplashAD;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SplashAdActivity extends Activity {

    private static final String TAG = "SplashAdActivity";

    /**
     * Serves two roles: it is the load timeout handed to each SDK, and it is the delay of the
     * local request-timeout runnable posted after each load call. Adding 3000 to it gives the 8000
     * ms wait used around UmAdSdkManager.ensureReady.
     */
    private static final int SPLASH_TIMEOUT_MS = 5000;
    /**
     * Connect and read timeouts are 2000 ms each, so one request can run for about 4000 ms while
     * CONFIG_WAIT_BUDGET_MS stops the wait after 2000 ms; a response arriving after that is only
     * saved for later launches, since startup has already continued.
     */
    private static final int CONFIG_CONNECT_TIMEOUT_MS = 2000;
    private static final int CONFIG_READ_TIMEOUT_MS = 2000;
    /** 打开 App 后广告配置最多等待时长（超时则用本地缓存配置继续） */
    private static final int CONFIG_WAIT_BUDGET_MS = 2000;

    // ==================== 隐私政策链接 ====================
    private static final String PRIVACY_LABEL =
            "《扫一扫识别二维码-秒扫识码王隐私政策》";
    /**
     * Both labels are located with indexOf in the composed dialog text to place the clickable
     * spans, so the same constant must be used both when building the text and when searching it.
     */
    private static final String AGREEMENT_LABEL =
            "《扫一扫识别二维码-秒扫识码王用户协议》";

    /**
     * Kept GONE until tryShowPreloadedSplashAd starts the display, so the loading panel is the
     * only thing visible while the engine warms up and the ad loads.
     */
    private FrameLayout adContainer;
    private View splashLoadingPanel;
    /**
     * Every timeout and fallback is posted here. The go-home methods call
     * removeCallbacksAndMessages(null) on it, which cancels all of them at once, including the
     * 8000 ms fallbacks that are posted without a stored reference.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only the blocking HTTP config request; its result is posted back to mainHandler. It is
     * shut down in onDestroy.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Can-jump flag for the UM channel (adChannel 0). It is armed on resume and cleared on pause
     * once the configuration is applied.
     */
    private boolean canJump;
    /**
     * Set by whichever go-home method runs first. Every later navigation attempt checks it and
     * returns, so MainActivity is started at most once per splash.
     */
    private boolean finished;
    private SplashAD splashAdGdt;
    /**
     * Guards tryShowPreloadedSplashAd so the ad is shown only once, even though both the
     * Flutter-ready path and the ad-ready path call it.
     */
    private boolean splashAdShowStarted;
    /**
     * Set by the warmup callback on success and on failure alike, so a failed warmup never blocks
     * the splash.
     */
    private boolean flutterEngineReady;
    /**
     * Set by onSplashAdPreloadReady from any channel's load or render success callback.
     */
    private boolean splashAdReady;
    /**
     * Loaded UM and CSJ ads are held here between preload and display. They are nulled after
     * show() and in onDestroy so that one ad is never shown twice.
     */
    private UMSplashAD pendingUmSplash;
    private CSJSplashAd pendingCsjSplash;
    /**
     * Selects one of four SDK paths everywhere in this class: 1 uses CSJ, 2 uses GDT, 3 uses
     * Baidu, and any other value, including this default 0, takes the UM path.
     */
    private int adChannel = 0;
    /**
     * CSJ counterpart of canJump. The CSJ, GDT and Baidu flags follow the same protocol: a
     * dismissal while the flag is false only sets it to true, and the next
     * touchChannelJumpResumeState sees it set and navigates.
     */
    private boolean csjCanJump;
    private SplashAd splashAdBaidu;
    private boolean baiduCanJump;
    /** 广告配置就绪后置 true，onResume/onPause 仅在此后生效 */
    private boolean remoteConfigApplied;
    /** True between onResume and onPause. */
    private boolean resumed;
    /**
     * References to the 5000 ms request-timeout runnables, kept so a load callback can remove just
     * its own timeout. Each one is nulled after removal so later checks see that no timeout is
     * pending.
     */
    private Runnable umReqTimeout;
    private Runnable gdtReqTimeout;
    private Runnable baiduReqTimeout;
    private boolean gdtCanJump;

    /**
     * GDT splash callbacks. The ad is fetched first with fetchAdOnly and shown later with showAd,
     * so onADLoaded only marks the preload as ready.
     */
    private final SplashADListener gdtSplashListener = new SplashADListener() {
        @Override
        public void onADLoaded(long expireTimeInMillisecond) {
            // Cancels the 5000 ms request timeout so that it cannot end the splash after the ad
            // has already loaded.
            if (gdtReqTimeout != null) {
                mainHandler.removeCallbacks(gdtReqTimeout);
            }
            gdtReqTimeout = null;
            // splashAdGdt is nulled by go-home and onDestroy, so a null here means the flow has
            // already ended; goMainGdtFinish then returns at its finished guard.
            if (isFinishing() || splashAdGdt == null) {
                goMainGdtFinish();
                return;
            }
            onSplashAdPreloadReady();
        }

        @Override
        public void onADPresent() {
            // Reports the eCPM on presentation as a Double. When the ad object has been cleared,
            // the event is still recorded, with no price and no ids.
            if (splashAdGdt != null) {
                Log.i(TAG, "广告报价: " + splashAdGdt.getECPM());
                AdStatsRecorder.record(
                        "splash",
                        Double.valueOf(splashAdGdt.getECPM()),
                        AppAdConfig.splashCodeId(SplashAdActivity.this),
                        AdStatsIds.fromGdtExtra(splashAdGdt.getExtraInfo()),
                        adChannel);
            } else {
                AdStatsRecorder.record(
                        "splash",
                        null,
                        AppAdConfig.splashCodeId(SplashAdActivity.this),
                        null,
                        adChannel);
            }
        }

        @Override
        public void onADExposure() {
        }

        @Override
        public void onADClicked() {
        }

        @Override
        public void onADTick(long millisUntilFinished) {
        }

        @Override
        public void onADDismissed() {
            // Dismissal goes through nextGdt, which either navigates now or defers to the next
            // resume, depending on gdtCanJump.
            Log.d(TAG, "优量汇开屏 onADDismissed, gdtCanJump=" + gdtCanJump);
            nextGdt();
        }

        // A failed load also cancels the request timeout before falling back to the home screen.
        // The log message tolerates a null error.
        @Override
        public void onNoAD(AdError adError) {
            if (gdtReqTimeout != null) {
                mainHandler.removeCallbacks(gdtReqTimeout);
            }
            gdtReqTimeout = null;
            if (isFinishing()) {
                return;
            }
            Log.w(TAG, "腾讯营销开屏失败: " + (adError != null
                    ? adError.getErrorCode() + " " + adError.getErrorMsg() : "null"));
            goMainGdtFinish();
        }
    };

    /**
     * UM load callbacks. A successful load only stores the ad and marks the preload as ready; the
     * ad is shown later from showPreloadedUmSplash once the Flutter engine is ready too.
     */
    private final UMUnionApi.AdLoadListener<UMSplashAD> umLoadListener =
            new UMUnionApi.AdLoadListener<UMSplashAD>() {
                @Override
                public void onSuccess(UMUnionApi.AdType adType, UMSplashAD splashAd) {
                    if (umReqTimeout != null) {
                        mainHandler.removeCallbacks(umReqTimeout);
                    }
                    umReqTimeout = null;
                    if (isFinishing()) {
                        return;
                    }
                    // The event listener is attached before the ad is stored, so that the exposure
                    // and dismiss events of the later show() are received.
                    splashAd.setAdEventListener(new UMUnionApi.SplashAdListener() {
                        @Override
                        public void onClicked(View view) {
                        }

                        @Override
                        public void onDismissed() {
                            // Unlike the other channels, UM dismissal goes straight to goHomeUm
                            // without consulting canJump.
                            Log.d(TAG, "友盟开屏 onDismissed, canJump=" + canJump);
                            goHomeUm();
                        }

                        @Override
                        public void onExposed() {
                            // Exposure is recorded with no price and no ids.
                            AdStatsRecorder.record(
                                    "splash",
                                    null,
                                    AppAdConfig.splashCodeId(SplashAdActivity.this),
                                    null,
                                    adChannel);
                        }

                        @Override
                        public void onError(int code, String message) {
                            // A render error is only logged; the 8000 ms fallback posted in
                            // loadSplashAdUm still ends the splash.
                            Log.e(TAG, "友盟开屏广告渲染失败: " + code + " " + message);
                        }
                    });
                    pendingUmSplash = splashAd;
                    onSplashAdPreloadReady();
                }

                @Override
                public void onFailure(UMUnionApi.AdType adType, String message) {
                    // A load failure cancels the request timeout and leaves for the home screen
                    // unless the activity is already finishing.
                    if (umReqTimeout != null) {
                        mainHandler.removeCallbacks(umReqTimeout);
                    }
                    umReqTimeout = null;
                    if (isFinishing()) {
                        return;
                    }
                    goHomeUm();
                }
            };

    /**
     * Passed as the mediation splash request info in the AdSlot of every CSJ load.
     */
    private final MediationSplashRequestInfo csjSplashRequestInfo =
            new MediationSplashRequestInfo(
                    "pangle", "",
                    "", "") {
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);

        // Read from the locally saved configuration before any network request. It chooses the
        // privacy dialog variant and may be re-read once the remote config has been saved.
        adChannel = AdSdkManager.getAdChannel(this);

        adContainer = findViewById(R.id.splash_ad_container);
        splashLoadingPanel = findViewById(R.id.splash_loading_panel);
        // Null checks let the activity work with a layout that lacks either view; without a
        // container, every show path falls back to the home screen.
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (splashLoadingPanel != null) {
            splashLoadingPanel.setVisibility(View.VISIBLE);
        }

        applySplashLoadingSystemBars();
        // Warmup starts before the privacy check so the engine can get ready while the dialog or
        // the config request is pending.
        beginFlutterEngineWarmup();
        ensurePrivacyThenLoadAd();
    }

    /** 系统栏透明，内容延伸到状态栏与导航栏下方 */
    private void applySplashLoadingSystemBars() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        // These flags extend the layout behind the status and navigation bars without hiding them,
        // which together with the transparent bar colours draws the loading panel edge to edge.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private void hideSplashLoadingPanel() {
        if (splashLoadingPanel != null) {
            splashLoadingPanel.setVisibility(View.GONE);
        }
    }

    private void beginFlutterEngineWarmup() {
        // Both outcomes set flutterEngineReady and retry the show, and both skip the update if the
        // activity is already finishing.
        FlutterEngineWarmup.warmup(this, new FlutterEngineWarmup.Callback() {
            @Override
            public void onReady() {
                if (isFinishing()) {
                    return;
                }
                flutterEngineReady = true;
                Log.d(TAG, "Flutter 引擎预热就绪");
                tryShowPreloadedSplashAd();
            }

            @Override
            public void onFailed() {
                if (isFinishing()) {
                    return;
                }
                Log.w(TAG, "Flutter 引擎预热失败, 不阻塞开屏广告");
                flutterEngineReady = true;
                tryShowPreloadedSplashAd();
            }
        });
    }

    /**
     * Common entry point for every channel's successful preload: it sets the ad flag and tries to
     * show, which only proceeds when the Flutter flag is also set.
     */
    private void onSplashAdPreloadReady() {
        splashAdReady = true;
        Log.d(TAG, "开屏广告预加载完成");
        tryShowPreloadedSplashAd();
    }

    /** Flutter 预热与开屏广告预加载均就绪后才统一展示开屏 */
    private void tryShowPreloadedSplashAd() {
        // Once display has started or navigation has happened, later readiness callbacks do
        // nothing.
        if (splashAdShowStarted || isFinishing() || finished) {
            return;
        }
        // For example, if the ad finishes loading first (adReady=true, flutterReady=false), this
        // returns; the warmup callback calls again later and then passes both checks.
        if (!flutterEngineReady || !splashAdReady) {
            Log.d(TAG, "等待展示开屏: flutterReady=" + flutterEngineReady
                    + " adReady=" + splashAdReady);
            return;
        }
        // Set before the container is made visible, so any reentrant call returns at the first
        // guard.
        splashAdShowStarted = true;
        hideSplashLoadingPanel();
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
        // Uses the channel chosen after config refresh, which matches the channel whose load path
        // set splashAdReady.
        if (adChannel == 1) {
            showPreloadedCsjSplash();
        } else if (adChannel == 2) {
            showPreloadedGdtSplash();
        } else if (adChannel == 3) {
            showPreloadedBaiduSplash();
        } else {
            showPreloadedUmSplash();
        }
    }

    private void showPreloadedUmSplash() {
        // The reference is cleared after show() so the same UM ad cannot be shown again; with no
        // pending ad or container, the splash ends at once.
        if (pendingUmSplash != null && adContainer != null) {
            pendingUmSplash.show(adContainer);
            pendingUmSplash = null;
        } else {
            goHomeUm();
        }
    }

    private void showPreloadedCsjSplash() {
        if (pendingCsjSplash == null || adContainer == null) {
            goMainCsj();
            return;
        }
        // The listener is attached at show time. It records stats on show, reading the eCPM and
        // media extras null-safely, and routes close through nextCsj.
        pendingCsjSplash.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd splashAd) {
                AdStatsRecorder.record(
                        "splash",
                        CsjUIUtils.readShowEcpm(splashAd != null ? splashAd.getMediationManager() : null),
                        AppAdConfig.splashCodeId(SplashAdActivity.this),
                        AdStatsIds.fromCsjMediaExtra(
                                splashAd != null ? splashAd.getMediaExtraInfo() : null),
                        adChannel);
            }

            @Override
            public void onSplashAdClick(CSJSplashAd splashAd) {
            }

            @Override
            public void onSplashAdClose(CSJSplashAd splashAd, int closeType) {
                Log.d(TAG, "穿山甲开屏 onSplashAdClose closeType=" + closeType + " csjCanJump=" + csjCanJump);
                // Posting to mainHandler runs nextCsj as a later message, not inside the SDK close
                // callback.
                mainHandler.post(SplashAdActivity.this::nextCsj);
            }
        });
        pendingCsjSplash.showSplashView(adContainer);
        pendingCsjSplash = null;
    }

    /**
     * Shows the SplashAD instance that fetchAdOnly loaded earlier; if go-home has already cleared
     * it, the splash ends instead.
     */
    private void showPreloadedGdtSplash() {
        if (splashAdGdt == null || adContainer == null) {
            goMainGdtFinish();
            return;
        }
        splashAdGdt.showAd(adContainer);
    }

    private void showPreloadedBaiduSplash() {
        if (splashAdBaidu == null || adContainer == null) {
            goMainBaiduFinish();
            return;
        }
        splashAdBaidu.show(adContainer);
        // Baidu stats are recorded immediately after show(), with no price and with ids read from
        // the ad object.
        AdStatsRecorder.record(
                "splash",
                null,
                AppAdConfig.splashCodeId(SplashAdActivity.this),
                AdStatsIds.fromBaiduAdDataForKey(splashAdBaidu),
                adChannel);
    }

    /** 四个 SDK 任一记录已同意隐私即返回 true */
    private boolean isAnyAdPrivacyAgreed() {
        return UmAdSdkManager.isPrivacyAgreed(this)
                || CsjAdSdkManager.isPrivacyAgreed(this)
                || GdtAdSdkManager.isPrivacyAgreed(this)
                || BaiduAdSdkManager.isPrivacyAgreed(this);
    }

    /**
     * Races the remote config request against a 2000 ms budget. The resolved flag lets only the
     * first finisher call continueWithLocalConfigOrSkip, and a late response is still saved
     * locally.
     */
    private void fetchRemoteAdConfigThenContinue() {
        final AtomicBoolean resolved = new AtomicBoolean(false);
        final Runnable budgetTimeout = () -> {
            // compareAndSet succeeds only for the first caller. If the response has already been
            // handled, this timeout does nothing.
            if (!resolved.compareAndSet(false, true)) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            Log.w(TAG, "广告配置等待超时(" + CONFIG_WAIT_BUDGET_MS + "ms)");
            continueWithLocalConfigOrSkip();
        };
        mainHandler.postDelayed(budgetTimeout, CONFIG_WAIT_BUDGET_MS);

        // The blocking request runs off the main thread. Its result, possibly null, is posted back
        // to mainHandler, where all shared state is touched.
        ioExecutor.execute(() -> {
            AdConfig remote = requestAdConfigFromServer();
            mainHandler.post(() -> {
                // Cancels the budget runnable when the response arrives first; if the budget has
                // already fired, removal has no effect.
                mainHandler.removeCallbacks(budgetTimeout);
                if (remote != null) {
                    // The config is saved before the isFinishing check, so a response arriving
                    // while the activity closes is still persisted for the next launch.
                    AdSdkManager.saveAdConfig(getApplicationContext(), remote);
                    Log.i(TAG, "广告配置已写入本地: adType=" + remote.getAdType());
                }
                if (isFinishing()) {
                    return;
                }
                // Response before budget: this path continues startup, using the config just
                // saved. Budget first: resolved is already true and only the log below runs.
                if (resolved.compareAndSet(false, true)) {
                    continueWithLocalConfigOrSkip();
                    return;
                }
                if (remote != null) {
                    Log.i(TAG, "广告配置异步补偿完成（启动流程已用本地配置继续）");
                }
            });
        });
    }

    /** 仅无本地缓存时才直接进主页；否则按本地缓存配置继续 */
    private void continueWithLocalConfigOrSkip() {
        // The cache check also passes when the remote config was saved a moment earlier, so the
        // local path covers both fresh and older configs.
        if (AdSdkManager.hasCachedAdConfig(this)) {
            Log.w(TAG, "使用本地数据库广告配置继续");
            // Re-reads the channel, since the saved remote config may have changed it from the
            // value read in onCreate.
            adChannel = AdSdkManager.getAdChannel(this);
            // From here on, onPause and onResume update the can-jump flags.
            remoteConfigApplied = true;
            // onResume has already run while remoteConfigApplied was false and did nothing, so
            // this call arms the current channel's can-jump flag for the first time. While paused
            // the flag is left for the next onResume to arm.
            if (resumed) {
                touchChannelJumpResumeState();
            }
            continueAfterPrivacyGranted();
            return;
        }
        Log.w(TAG, "本地无缓存广告配置，跳过开屏广告直接进入页面");
        goHomeWithoutSplashAd();
    }

    /**
     * Used when no config exists at all. Unlike createMainIntent, this intent forwards none of the
     * splash intent's action, extras or categories.
     */
    private void goHomeWithoutSplashAd() {
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        Log.w(TAG, "跳过开屏广告直接进入主界面");
        // Clears all pending timeouts and fallbacks before navigating; the SDK references are
        // dropped and the Baidu ad is destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        umReqTimeout = null;
        gdtReqTimeout = null;
        baiduReqTimeout = null;
        splashAdGdt = null;
        if (splashAdBaidu != null) {
            splashAdBaidu.destroy();
            splashAdBaidu = null;
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("cold_start", true);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Returns a parsed AdConfig, or null on a non-200 status, a missing or empty body, a JSON code
     * other than 0 or 200, or any exception. Callers treat null as "keep the local configuration".
     */
    private AdConfig requestAdConfigFromServer() {
        HttpURLConnection connection = null;
        try {
            String configUrl = AdConfigRemoteParams.buildGetAdConfigUrl(this);
            connection = (HttpURLConnection) new URL(configUrl).openConnection();
            connection.setConnectTimeout(CONFIG_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONFIG_READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // Redirects are followed, and the two header values are added before getResponseCode
            // sends the request.
            connection.setInstanceFollowRedirects(true);
            applyGlobalRequestHeaders(connection);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "requestAdConfigFromServer failed, code=" + responseCode + ", 保留本地配置");
                return null;
            }

            InputStream in = connection.getInputStream();
            if (in == null) {
                return null;
            }
            String raw = readUtf8Stream(in);
            // An empty body gives null rather than an empty config, so the saved config is not
            // overwritten with defaults.
            if (raw.isEmpty()) {
                return null;
            }

            // trim removes surrounding whitespace before parsing. Invalid JSON throws and is
            // caught below, which returns null.
            JSONObject root = new JSONObject(raw.trim());
            // A missing code counts as 0, that is, success. For example, {"code":200,...} and
            // {"data":{...}} are both parsed, while {"code":500} returns null.
            int code = root.optInt("code", 0);
            if (code != 0 && code != 200) {
                Log.w(TAG, "globalSetting code=" + code + ", 保留本地配置");
                return null;
            }

            AdConfig config = new AdConfig();
            parseAdConfigFromJson(root, config);
            return config;
        } catch (Exception e) {
            Log.w(TAG, "requestAdConfigFromServer failed, 保留本地配置", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void parseAdConfigFromJson(JSONObject root, AdConfig config) {
        // Only the data object supplies fields; without it the config is returned as new
        // AdConfig() left it.
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            return;
        }
        int parsedAdType = parseAdChannelFromObject(data);
        // adType is set only when present and parseable, and it passes through normalizeAdChannel
        // first; otherwise the AdConfig default is kept.
        if (parsedAdType != Integer.MIN_VALUE) {
            config.setAdType(AdSdkManager.normalizeAdChannel(parsedAdType));
        }
        // Absent string fields become null, not empty strings.
        config.setAdCode(data.optString("adCode", null));
        config.setAppName(data.optString("appName", null));
        config.setUmengAppId(data.optString("umengAppId", null));
        // Absent status fields default to 0. The splash flow reads adStatus and adSplashStatus
        // through isAdEnabled and isSplashEnabled, which treat any value other than 1 as
        // disabled.
        config.setAdStatus(data.optInt("adStatus", 0));
        config.setAdBannerStatus(data.optInt("adBannerStatus", 0));
        config.setAdIntersStatus(data.optInt("adIntersStatus", 0));
        config.setAdRewardStatus(data.optInt("adRewardStatus", 0));
        config.setAdSplashStatus(data.optInt("adSplashStatus", 0));
        config.setAdFreeStatus(data.optInt("adFreeStatus", 0));
        config.setAdSplashCode(data.optString("adSplashCode", null));
        config.setAdBannerCode(data.optString("adBannerCode", null));
        config.setAdMiniBannerCode(data.optString("adMiniBannerCode", null));
        config.setAdRewardCode(data.optString("adRewardCode", null));
        config.setAdTaskCode(data.optString("adTaskCode", null));
        config.setAdPureCode(data.optString("adPureCode", null));
        config.setAdDownloadCode(data.optString("adDownloadCode", null));
        config.setAdInterstitialCode(data.optString("adInterstitialCode", null));
        config.setAdFreeCode(data.optString("adFreeCode", null));
        // Mode fields are parsed by AdSdkManager from the same data object, after the fields above
        // have been set.
        AdSdkManager.applyAppAdModeFromData(data, config);
    }

    private void applyGlobalRequestHeaders(HttpURLConnection connection) {
        // The package name goes out as the appName header. The version header is sent only when a
        // non-empty version name is available.
        connection.setRequestProperty("appName", getPackageName());
        String version = readAppVersionName();
        if (version != null && !version.isEmpty()) {
            connection.setRequestProperty("version", version);
        }
    }

    private String readAppVersionName() {
        try {
            // Returns "" when the package lookup fails; versionName itself may be null, which the
            // caller also skips.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.w(TAG, "readAppVersionName failed", e);
            return "";
        }
    }

    /**
     * Looks for adType in data first and then at the top level, and falls back to 0. For example,
     * {"adType":2,"data":{}} gives 2, {"data":{"adType":"3"}} gives 3, and {} gives 0.
     */
    private static int parseAdTypeFromGlobalSettingJson(JSONObject root) {
        JSONObject data = root.optJSONObject("data");
        int dataAdType = parseAdChannelFromObject(data);
        if (dataAdType != Integer.MIN_VALUE) {
            return dataAdType;
        }
        int rootAdType = parseAdChannelFromObject(root);
        if (rootAdType != Integer.MIN_VALUE) {
            return rootAdType;
        }
        return 0;
    }

    /**
     * Integer.MIN_VALUE is the "not found" sentinel. Numbers are truncated by intValue (2.9 gives
     * 2), numeric strings are trimmed and parsed (" 3 " gives 3), and blank or non-numeric
     * strings, wrong types and parse errors all give the sentinel.
     */
    private static int parseAdChannelFromObject(JSONObject obj) {
        if (obj == null) {
            return Integer.MIN_VALUE;
        }
        if (obj.has("adType")) {
            try {
                Object value = obj.get("adType");
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof String) {
                    String text = ((String) value).trim();
                    if (!text.isEmpty()) {
                        return Integer.parseInt(text);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Joins the lines with their line breaks removed. JSON allows raw line breaks only as
     * whitespace between tokens, so the parsed result does not change.
     */
    private static String readUtf8Stream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    @Override
    protected void onDestroy() {
        // Cancels all pending timeouts and fallbacks first, so none can navigate from a destroyed
        // activity; the individual removals below then only reset the fields.
        mainHandler.removeCallbacksAndMessages(null);
        if (umReqTimeout != null) {
            mainHandler.removeCallbacks(umReqTimeout);
            umReqTimeout = null;
        }
        if (gdtReqTimeout != null) {
            mainHandler.removeCallbacks(gdtReqTimeout);
            gdtReqTimeout = null;
        }
        if (baiduReqTimeout != null) {
            mainHandler.removeCallbacks(baiduReqTimeout);
            baiduReqTimeout = null;
        }
        splashAdGdt = null;
        if (splashAdBaidu != null) {
            splashAdBaidu.destroy();
            splashAdBaidu = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        pendingUmSplash = null;
        pendingCsjSplash = null;
        // shutdown lets a request already running finish; its posted result sees isFinishing() and
        // returns after saving the config.
        ioExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Re-arms or completes a deferred jump for the current channel; this has no effect until
        // the configuration is applied.
        touchChannelJumpResumeState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Before the configuration is applied, onPause clears no flag, so leaving for the privacy
        // web page or pausing during the config wait leaves the can-jump flags untouched.
        if (!remoteConfigApplied) {
            return;
        }
        // Only the flag of the active channel is cleared. A dismissal that arrives while the
        // activity is paused then finds the flag false and defers navigation.
        if (adChannel == 0) {
            Log.d(TAG, "开屏 onPause 清除可跳标志 UM");
            canJump = false;
            return;
        }
        if (adChannel == 1) {
            Log.d(TAG, "开屏 onPause 清除可跳标志 CSJ");
            csjCanJump = false;
            return;
        }
        if (adChannel == 3) {
            Log.d(TAG, "开屏 onPause 清除可跳标志 BAIDU");
            baiduCanJump = false;
            return;
        }
        if (adChannel == 2) {
            Log.d(TAG, "开屏 onPause 清除可跳标志 GDT");
            gdtCanJump = false;
        }
    }

    /**
     * 回到前台时：当前渠道可跳标志已为 true 则补跳转主页，之后将可跳标志置 true。
     */
    private void touchChannelJumpResumeState() {
        // Before the configuration is applied, adChannel may still hold the value read in
        // onCreate, so no flag is touched yet.
        if (!remoteConfigApplied) {
            return;
        }
        // Each branch has two cases. Flag already true means a dismissal happened while paused, so
        // navigate now. Flag false means this is an ordinary resume, so arm it; the following
        // dismissal will then see it true.
        if (adChannel == 0) {
            if (canJump) {
                Log.d(TAG, "开屏 onResume 补跳转 UM (canJump 已为 true)");
                goHomeUm();
            } else {
                Log.d(TAG, "开屏 onResume UM 仅 arm canJump=false->true");
            }
            canJump = true;
            return;
        }
        if (adChannel == 1) {
            if (csjCanJump) {
                Log.d(TAG, "开屏 onResume 补跳转 CSJ (csjCanJump 已为 true)");
                goMainCsj();
            } else {
                Log.d(TAG, "开屏 onResume CSJ 仅 arm csjCanJump=false->true");
            }
            csjCanJump = true;
            return;
        }
        if (adChannel == 3) {
            if (baiduCanJump) {
                Log.d(TAG, "开屏 onResume 补跳转 BAIDU (baiduCanJump 已为 true)");
                goMainBaiduFinish();
            } else {
                Log.d(TAG, "开屏 onResume BAIDU 仅 arm baiduCanJump=false->true");
            }
            baiduCanJump = true;
            return;
        }
        if (adChannel == 2) {
            if (gdtCanJump) {
                Log.d(TAG, "开屏 onResume 补跳转 GDT (gdtCanJump 已为 true)");
                goMainGdtFinish();
            } else {
                Log.d(TAG, "开屏 onResume GDT 仅 arm gdtCanJump=false->true");
            }
            gdtCanJump = true;
        }
    }

    /**
     * For example: the user taps the ad, onPause clears gdtCanJump, and the ad is dismissed in the
     * background, so this sets the flag to true and returns; the next onResume finds it true and
     * calls goMainGdtFinish.
     */
    private void nextGdt() {
        if (finished || isFinishing()) {
            Log.d(TAG, "nextGdt 忽略 finished=" + finished + " isFinishing=" + isFinishing());
            return;
        }
        if (!gdtCanJump) {
            Log.d(TAG, "nextGdt 延后跳转 置 gdtCanJump=true 等 onResume");
            gdtCanJump = true;
            return;
        }
        Log.d(TAG, "nextGdt 立即跳转 gdtCanJump=true");
        goMainGdtFinish();
    }

    /**
     * 穿山甲开屏关闭后在 UI 线程调用：可跳时立即转主页，否则置 csjCanJump=true 等 onResume。
     */
    private void nextCsj() {
        if (finished || isFinishing()) {
            Log.d(TAG, "nextCsj 忽略 finished=" + finished + " isFinishing=" + isFinishing());
            return;
        }
        if (!csjCanJump) {
            Log.d(TAG, "nextCsj 延后跳转 置 csjCanJump=true 等 onResume");
            csjCanJump = true;
            return;
        }
        Log.d(TAG, "nextCsj 立即跳转 csjCanJump=true");
        goMainCsj();
    }

    /**
     * Called from dismiss, skip and landing-page close alike. After the first call navigates, any
     * repeat returns at the finished guard.
     */
    private void nextBaidu() {
        if (finished || isFinishing()) {
            Log.d(TAG, "nextBaidu 忽略 finished=" + finished + " isFinishing=" + isFinishing());
            return;
        }
        if (!baiduCanJump) {
            Log.d(TAG, "nextBaidu 延后跳转 置 baiduCanJump=true 等 onResume");
            baiduCanJump = true;
            return;
        }
        Log.d(TAG, "nextBaidu 立即跳转 baiduCanJump=true");
        goMainBaiduFinish();
    }

    /**
     * Uses the channel from the local config read in onCreate to pick which SDK's consent flag is
     * checked and which dialog handlers run.
     */
    private void ensurePrivacyThenLoadAd() {
        if (adChannel == 1) {
            ensurePrivacyThenLoadAdCsj();
        } else if (adChannel == 2) {
            ensurePrivacyThenLoadAdGdt();
        } else if (adChannel == 3) {
            ensurePrivacyThenLoadAdBaidu();
        } else {
            ensurePrivacyThenLoadAdUm();
        }
    }

    private void continueAfterPrivacyGranted() {
        // When ads or splash ads are off, no ad is loaded; the flow waits for UM to become ready,
        // for at most 8000 ms, and then goes home.
        if (!AdSdkManager.isAdEnabled(this) || !AdSdkManager.isSplashEnabled(this)) {
            Log.i(TAG, "adStatus/adSplashStatus != 1, 隐私已确认，跳过开屏广告");
            // Whichever comes first, the UM callback or the 8000 ms runnable, navigates; the flag
            // makes the other one a no-op.
            final AtomicBoolean advanced = new AtomicBoolean(false);
            final Runnable advanceOnce = () -> {
                if (!advanced.compareAndSet(false, true)) {
                    return;
                }
                goHomeWhenAdDisabled();
            };
            mainHandler.postDelayed(advanceOnce, SPLASH_TIMEOUT_MS + 3000);
            UmAdSdkManager.ensureReady(this, new UmAdSdkManager.ReadyCallback() {
                @Override
                public void onReady() {
                    mainHandler.removeCallbacks(advanceOnce);
                    advanceOnce.run();
                }

                @Override
                public void onFailed() {
                    mainHandler.removeCallbacks(advanceOnce);
                    advanceOnce.run();
                }
            });
            return;
        }
        // Each channel first initialises its own SDK, then UM, and only then loads the splash ad.
        if (adChannel == 1) {
            startLoadWhenReadyCsj();
            return;
        }
        if (adChannel == 2) {
            startLoadWhenReadyGdt();
            return;
        }
        if (adChannel == 3) {
            startLoadWhenReadyBaidu();
            return;
        }
        startLoadWhenReadyUm();
    }

    private void ensurePrivacyThenLoadAdUm() {
        // With consent already stored, no dialog is shown, and the engine warmup is told right
        // away that consent exists.
        if (UmAdSdkManager.isPrivacyAgreed(this)) {
            FlutterEngineWarmup.notifyPrivacyConsentGranted();
            fetchRemoteAdConfigThenContinue();
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_consent, null, false);
        TextView body = content.findViewById(R.id.privacy_dialog_message);
        TextView disagree = content.findViewById(R.id.privacy_dialog_disagree);
        TextView agree = content.findViewById(R.id.privacy_dialog_agree);
        if (body != null) {
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setText(buildPrivacySpannableUm());
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // The dialog cannot be dismissed by back or by touching outside, so only the two buttons
        // can continue the flow.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout's own background show. The
            // width spans the screen and the height wraps the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        if (disagree != null) {
            // Refusal stores the refusal and then kills the process, so no ad SDK starts.
            disagree.setOnClickListener(v -> {
                dialog.dismiss();
                UmAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, false);
                exitAppAfterPrivacyDisagree();
            });
        }
        if (agree != null) {
            // Consent is stored before the config fetch starts, because later go-home paths check
            // these consent flags.
            agree.setOnClickListener(v -> {
                dialog.dismiss();
                UmAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, true);
                FlutterEngineWarmup.notifyPrivacyConsentGranted();
                fetchRemoteAdConfigThenContinue();
            });
        }
    }

    /**
     * The CSJ variant records only the CSJ consent flag and uses the CSJ text builder.
     */
    private void ensurePrivacyThenLoadAdCsj() {
        if (CsjAdSdkManager.isPrivacyAgreed(this)) {
            FlutterEngineWarmup.notifyPrivacyConsentGranted();
            fetchRemoteAdConfigThenContinue();
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_consent, null, false);
        TextView body = content.findViewById(R.id.privacy_dialog_message);
        TextView disagree = content.findViewById(R.id.privacy_dialog_disagree);
        TextView agree = content.findViewById(R.id.privacy_dialog_agree);
        if (body != null) {
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setText(buildPrivacySpannableCsj());
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        if (disagree != null) {
            disagree.setOnClickListener(v -> {
                dialog.dismiss();
                CsjAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, false);
                exitAppAfterPrivacyDisagree();
            });
        }
        if (agree != null) {
            agree.setOnClickListener(v -> {
                dialog.dismiss();
                CsjAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, true);
                FlutterEngineWarmup.notifyPrivacyConsentGranted();
                fetchRemoteAdConfigThenContinue();
            });
        }
    }

    private void ensurePrivacyThenLoadAdBaidu() {
        if (BaiduAdSdkManager.isPrivacyAgreed(this)) {
            FlutterEngineWarmup.notifyPrivacyConsentGranted();
            fetchRemoteAdConfigThenContinue();
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_consent, null, false);
        TextView body = content.findViewById(R.id.privacy_dialog_message);
        TextView disagree = content.findViewById(R.id.privacy_dialog_disagree);
        TextView agree = content.findViewById(R.id.privacy_dialog_agree);
        if (body != null) {
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setText(buildPrivacySpannableUm());
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        if (disagree != null) {
            disagree.setOnClickListener(v -> {
                dialog.dismiss();
                BaiduAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, false);
                // The Baidu variant also stores the UM flag, since the Baidu load path goes
                // through UmAdSdkManager.ensureReady as well.
                UmAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, false);
                exitAppAfterPrivacyDisagree();
            });
        }
        if (agree != null) {
            agree.setOnClickListener(v -> {
                dialog.dismiss();
                BaiduAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, true);
                UmAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, true);
                FlutterEngineWarmup.notifyPrivacyConsentGranted();
                fetchRemoteAdConfigThenContinue();
            });
        }
    }

    private void ensurePrivacyThenLoadAdGdt() {
        if (GdtAdSdkManager.isPrivacyAgreed(this)) {
            FlutterEngineWarmup.notifyPrivacyConsentGranted();
            fetchRemoteAdConfigThenContinue();
            return;
        }
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_consent, null, false);
        TextView body = content.findViewById(R.id.privacy_dialog_message);
        TextView disagree = content.findViewById(R.id.privacy_dialog_disagree);
        TextView agree = content.findViewById(R.id.privacy_dialog_agree);
        if (body != null) {
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setText(buildPrivacySpannableUm());
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        if (disagree != null) {
            disagree.setOnClickListener(v -> {
                dialog.dismiss();
                GdtAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, false);
                // The GDT variant also stores the UM flag, and its load path likewise goes through
                // UmAdSdkManager.ensureReady.
                UmAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, false);
                exitAppAfterPrivacyDisagree();
            });
        }
        if (agree != null) {
            agree.setOnClickListener(v -> {
                dialog.dismiss();
                GdtAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, true);
                UmAdSdkManager.setPrivacyAgreed(SplashAdActivity.this, true);
                FlutterEngineWarmup.notifyPrivacyConsentGranted();
                fetchRemoteAdConfigThenContinue();
            });
        }
    }

    /** 隐私政策与用户协议提示文案（点链接进入内嵌 WebView） */
    private CharSequence buildPrivacySpannableUm() {
        String prefix = "在使用服务前,请你认真阅读";
        String separator = "和";
        String suffix = "。我们将依据协议内容收集、使用必要信息,用于保障服务安全与功能正常运行。点击“同意并继续”即表示你已阅读并接受上述协议。";

        String full = prefix + PRIVACY_LABEL + separator + AGREEMENT_LABEL + suffix;
        SpannableString ss = new SpannableString(full);

        int iPrivacy = full.indexOf(PRIVACY_LABEL);
        int iAgreement = full.indexOf(AGREEMENT_LABEL);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link. The click
        // only works because the body TextView was given LinkMovementMethod.
        if (iPrivacy >= 0) {
            int s = iPrivacy;
            int e = iPrivacy + PRIVACY_LABEL.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPage("隐私政策", "https://app-index.example/policy.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The underline is turned off and the link colour is set after the default
                    // link styling from super.
                    ds.setUnderlineText(false);
                    ds.setColor(0xFF9A8748);
                }
            }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (iAgreement >= 0) {
            int s = iAgreement;
            int e = iAgreement + AGREEMENT_LABEL.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPage("用户协议", "https://app-index.example/agreement.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(0xFF9A8748);
                }
            }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /** 穿山甲渠道的隐私提示文案（同上） */
    private CharSequence buildPrivacySpannableCsj() {
        String prefix = "在使用服务前,请你认真阅读";
        String separator = "和";
        String suffix = "。我们将依据协议内容收集、使用必要信息,用于保障服务安全与功能正常运行。点击“同意并继续”即表示你已阅读并接受上述协议。";

        String full = prefix + PRIVACY_LABEL + separator + AGREEMENT_LABEL + suffix;
        SpannableString ss = new SpannableString(full);

        int iPrivacy = full.indexOf(PRIVACY_LABEL);
        int iAgreement = full.indexOf(AGREEMENT_LABEL);

        if (iPrivacy >= 0) {
            int s = iPrivacy;
            int e = iPrivacy + PRIVACY_LABEL.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPage("隐私政策", "https://app-index.example/policy.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(0xFF9A8748);
                }
            }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (iAgreement >= 0) {
            int s = iAgreement;
            int e = iAgreement + AGREEMENT_LABEL.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPage("用户协议", "https://app-index.example/agreement.html");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(0xFF9A8748);
                }
            }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Opens the policy page above the splash. The splash is paused meanwhile, but before config is
     * applied onPause leaves the jump flags alone, and the dialog stays up on return.
     */
    private void openPrivacyPage(String title, String url) {
        Intent intent = new Intent(this, PrivacyWebViewActivity.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_url", url);
        startActivity(intent);
    }

    private void startLoadWhenReadyUm() {
        // Only the first of the 8000 ms timeout, onReady and onFailed proceeds; the other two
        // return at compareAndSet.
        final AtomicBoolean advanced = new AtomicBoolean(false);
        final Runnable advanceOnce = () -> {
            if (!advanced.compareAndSet(false, true)) {
                return;
            }
            Log.w(TAG, "友盟 ensureReady 超时，跳过开屏进主页");
            goHomeUm();
        };
        // UM initialisation gets at most 8000 ms before the splash is skipped.
        mainHandler.postDelayed(advanceOnce, SPLASH_TIMEOUT_MS + 3000);
        UmAdSdkManager.ensureReady(this, new UmAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                if (!advanced.compareAndSet(false, true)) {
                    return;
                }
                mainHandler.removeCallbacks(advanceOnce);
                loadSplashAdUm();
            }

            @Override
            public void onFailed() {
                if (!advanced.compareAndSet(false, true)) {
                    return;
                }
                mainHandler.removeCallbacks(advanceOnce);
                goHomeUm();
            }
        });
    }

    private void startLoadWhenReadyCsj() {
        // CSJ loads the ad even if UM initialisation fails; only a CSJ initialisation failure ends
        // the splash here.
        CsjAdSdkManager.ensureReady(this, new CsjAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                UmAdSdkManager.ensureReady(SplashAdActivity.this, new UmAdSdkManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        loadSplashAdCsj();
                    }

                    @Override
                    public void onFailed() {
                        loadSplashAdCsj();
                    }
                });
            }

            @Override
            public void onFailed() {
                goMainCsj();
            }
        });
    }

    private void startLoadWhenReadyGdt() {
        GdtAdSdkManager.ensureReady(this, new GdtAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // For GDT, a failed UM initialisation ends the splash without loading an ad.
                UmAdSdkManager.ensureReady(SplashAdActivity.this, new UmAdSdkManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        loadSplashAdGdt();
                    }

                    @Override
                    public void onFailed() {
                        goMainGdtFinish();
                    }
                });
            }

            @Override
            public void onFailed() {
                goMainGdtFinish();
            }
        });
    }

    private void startLoadWhenReadyBaidu() {
        BaiduAdSdkManager.ensureReady(this, new BaiduAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                // Baidu, like CSJ, loads the ad whether UM initialisation succeeds or fails.
                UmAdSdkManager.ensureReady(SplashAdActivity.this, new UmAdSdkManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        loadSplashAdBaidu();
                    }

                    @Override
                    public void onFailed() {
                        loadSplashAdBaidu();
                    }
                });
            }

            @Override
            public void onFailed() {
                goMainBaiduFinish();
            }
        });
    }

    private void loadSplashAdUm() {
        // Without a container, or when already finishing, this goes home at once instead of
        // loading.
        if (adContainer == null || isFinishing()) {
            goHomeUm();
            return;
        }
        // This 8000 ms fallback stays posted until a go-home method clears the handler, so it ends
        // the splash 8000 ms after this call at the latest.
        mainHandler.postDelayed(this::goHomeUm, 8000);
        UMUnionSdk.loadSplashAd(
                new UMAdConfig.Builder().setSlotId(AppAdConfig.splashCodeId(this)).build(),
                umLoadListener,
                SPLASH_TIMEOUT_MS);
        // The 5000 ms request timeout is stored so that onSuccess and onFailure can remove it.
        umReqTimeout = () -> goHomeUm();
        mainHandler.postDelayed(umReqTimeout, SPLASH_TIMEOUT_MS);
    }

    private void loadSplashAdCsj() {
        // Same 8000 ms fallback as the other channels; CSJ posts no separate request-timeout
        // runnable and relies on the SDK timeout passed to loadSplashAd.
        mainHandler.postDelayed(this::goMainCsj, 8000);
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The accepted size is the screen size in dp.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AppAdConfig.splashCodeId(this))
                .setExpressViewAcceptedSize(
                        displayMetrics.widthPixels / displayMetrics.density,
                        displayMetrics.heightPixels / displayMetrics.density)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMediationSplashRequestInfo(csjSplashRequestInfo)
                        .build())
                .build();
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd splashAd) {
                Log.i(TAG, "穿山甲开屏广告加载成功");
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                Log.e(TAG, "穿山甲开屏广告加载失败: " + error.getCode());
                goMainCsj();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd splashAd) {
                // The render success callback also checks the container before storing the ad for
                // tryShowPreloadedSplashAd.
                if (splashAd == null || adContainer == null) {
                    goMainCsj();
                    return;
                }
                pendingCsjSplash = splashAd;
                onSplashAdPreloadReady();
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd splashAd, CSJAdError error) {
                goMainCsj();
            }
        }, SPLASH_TIMEOUT_MS);
    }

    private void loadSplashAdGdt() {
        if (adContainer == null || isFinishing()) {
            goMainGdtFinish();
            return;
        }
        Log.i(TAG, "拉取优量汇开屏广告");
        Log.i(TAG, "优量汇开屏广告代码位: " + AppAdConfig.splashCodeId(this));
        // Fallback as in the other channels; it stays active while the GDT ad is on screen until a
        // go-home method clears the handler.
        mainHandler.postDelayed(this::goMainGdtFinish, 8000);
        splashAdGdt = new SplashAD(this, AppAdConfig.splashCodeId(this),
                gdtSplashListener, SPLASH_TIMEOUT_MS);
        // fetchAdOnly loads without displaying; the ad is shown later by showPreloadedGdtSplash
        // through showAd.
        splashAdGdt.fetchAdOnly();
        // The request timeout is posted after the fetch starts, and onADLoaded or onNoAD removes
        // it.
        gdtReqTimeout = () -> goMainGdtFinish();
        mainHandler.postDelayed(gdtReqTimeout, SPLASH_TIMEOUT_MS);
    }

    private void loadSplashAdBaidu() {
        if (adContainer == null || isFinishing()) {
            goMainBaiduFinish();
            return;
        }
        String codeId = AppAdConfig.splashCodeId(this);
        // A null or empty code id skips the request and goes home without posting any timeout.
        if (codeId == null || codeId.isEmpty()) {
            Log.w(TAG, "百度开屏代码位为空,跳过请求");
            goMainBaiduFinish();
            return;
        }
        mainHandler.postDelayed(this::goMainBaiduFinish, 8000);
        SplashInteractionListener listener = new SplashInteractionListener() {
            @Override
            public void onAdPresent() {
                // Presentation also clears the request timeout, in case onADLoaded did not.
                if (baiduReqTimeout != null) {
                    mainHandler.removeCallbacks(baiduReqTimeout);
                }
                baiduReqTimeout = null;
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdDismissed() {
                Log.d(TAG, "百度开屏 onAdDismissed baiduCanJump=" + baiduCanJump);
                nextBaidu();
            }

            @Override
            public void onLpClosed() {
                Log.d(TAG, "百度开屏 onLpClosed baiduCanJump=" + baiduCanJump);
                nextBaidu();
            }

            @Override
            public void onADLoaded() {
                if (baiduReqTimeout != null) {
                    mainHandler.removeCallbacks(baiduReqTimeout);
                }
                baiduReqTimeout = null;
                // Marks the preload as ready unless the activity is already finishing; display
                // waits for the Flutter flag.
                if (isFinishing()) {
                    return;
                }
                onSplashAdPreloadReady();
            }

            @Override
            public void onAdFailed(String reason) {
                if (baiduReqTimeout != null) {
                    mainHandler.removeCallbacks(baiduReqTimeout);
                }
                baiduReqTimeout = null;
                Log.w(TAG, "百度开屏失败: " + reason);
                goMainBaiduFinish();
            }

            @Override
            public void onAdSkip() {
                Log.d(TAG, "百度开屏 onAdSkip baiduCanJump=" + baiduCanJump);
                nextBaidu();
            }

            @Override
            public void onAdExposed() {
            }

            @Override
            public void onAdCacheSuccess() {
            }

            @Override
            public void onAdCacheFailed() {
                goMainBaiduFinish();
            }
        };
        RequestParameters.Builder builder = new RequestParameters.Builder();
        // The SDK timeout is passed as a string extra, 5000 here, matching the local request
        // timeout.
        builder.addExtra("timeout", String.valueOf(SPLASH_TIMEOUT_MS));
        builder.addExtra("displayDownloadInfo", "true");
        builder.addExtra("use_dialog_frame", "true");
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width and height are in dp and clamped to at least 1.
        builder.setWidth(Math.max(1, (int) (displayMetrics.widthPixels / displayMetrics.density)));
        builder.setHeight(Math.max(1, (int) (displayMetrics.heightPixels / displayMetrics.density)));
        splashAdBaidu = new SplashAd(this, codeId, builder.build(), listener);
        splashAdBaidu.load();
        // The local 5000 ms timeout starts after load(), and onADLoaded, onAdPresent and
        // onAdFailed remove it.
        baiduReqTimeout = () -> goMainBaiduFinish();
        mainHandler.postDelayed(baiduReqTimeout, SPLASH_TIMEOUT_MS);
    }

    private void exitAppAfterPrivacyDisagree() {
        // The UM manager is notified before the process is killed; nothing after killProcess is
        // expected to run.
        UmAdSdkManager.onKillProcess(this);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** 广告或开屏被禁用时直接进入主页，并带上冷启动标记 */
    private void goHomeWhenAdDisabled() {
        // Unlike goHomeUm and the GDT and Baidu variants, this checks no consent flag, since it
        // only runs after consent was given.
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        Log.d(TAG, "开屏执行转主页(广告禁用)");
        // Clears every pending fallback, resets the timeout fields and releases both SDK ads
        // before navigating.
        mainHandler.removeCallbacksAndMessages(null);
        umReqTimeout = null;
        gdtReqTimeout = null;
        baiduReqTimeout = null;
        splashAdGdt = null;
        if (splashAdBaidu != null) {
            splashAdBaidu.destroy();
            splashAdBaidu = null;
        }
        Intent mainIntent = createMainIntent();
        mainIntent.putExtra("cold_start", true);
        startActivity(mainIntent);
        finish();
    }

    private void goHomeUm() {
        // Does nothing when UM consent is not stored; finished then stays false, so a later path
        // can still navigate.
        if (!UmAdSdkManager.isPrivacyAgreed(this) || finished || isFinishing()) {
            return;
        }
        // finished is set before anything else, so a timeout or callback arriving during
        // navigation returns at the guard.
        finished = true;
        Log.d(TAG, "开屏执行转主页 goHomeUm");
        mainHandler.removeCallbacksAndMessages(null);
        umReqTimeout = null;
        Intent mainIntent = createMainIntent();
        mainIntent.putExtra("cold_start", true);
        startActivity(mainIntent);
        finish();
    }

    private void goMainCsj() {
        // The CSJ exit has no consent check; it only needs the splash not to have finished
        // already.
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        Log.d(TAG, "开屏执行转主页 goMainCsj");
        mainHandler.removeCallbacksAndMessages(null);
        Intent mainIntent = createMainIntent();
        mainIntent.putExtra("cold_start", true);
        startActivity(mainIntent);
        finish();
    }

    private void goMainGdtFinish() {
        // Requires GDT consent; the UM and GDT timeout fields are reset and the GDT ad reference
        // is dropped.
        if (!GdtAdSdkManager.isPrivacyAgreed(this) || finished || isFinishing()) {
            return;
        }
        finished = true;
        Log.d(TAG, "开屏执行转主页 goMainGdtFinish");
        mainHandler.removeCallbacksAndMessages(null);
        umReqTimeout = null;
        gdtReqTimeout = null;
        splashAdGdt = null;
        Intent mainIntent = createMainIntent();
        mainIntent.putExtra("cold_start", true);
        startActivity(mainIntent);
        finish();
    }

    private void goMainBaiduFinish() {
        // Requires Baidu consent. The Baidu ad is destroyed before navigation so it releases its
        // resources with the splash.
        if (!BaiduAdSdkManager.isPrivacyAgreed(this) || finished || isFinishing()) {
            return;
        }
        finished = true;
        Log.d(TAG, "开屏执行转主页 goMainBaiduFinish");
        mainHandler.removeCallbacksAndMessages(null);
        umReqTimeout = null;
        baiduReqTimeout = null;
        if (splashAdBaidu != null) {
            splashAdBaidu.destroy();
            splashAdBaidu = null;
        }
        Intent mainIntent = createMainIntent();
        mainIntent.putExtra("cold_start", true);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Copies the splash intent's action, extras and categories onto a MainActivity intent; for
     * example, a launch with action VIEW and a category is passed on unchanged, and the callers
     * then add cold_start.
     */
    private Intent createMainIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        Intent splashIntent = getIntent();
        if (splashIntent != null) {
            if (splashIntent.getAction() != null) {
                intent.setAction(splashIntent.getAction());
            }
            Bundle extras = splashIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            if (splashIntent.getCategories() != null) {
                for (String category : splashIntent.getCategories()) {
                    intent.addCategory(category);
                }
            }
        }
        return intent;
    }
}
