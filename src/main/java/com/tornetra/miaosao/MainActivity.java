/*
 * Hosts the Flutter UI and bridges it to native ad, invite-code, Wi-Fi and device services.
 * configureFlutterEngine stores the engine, starts ad setup, registers native ad views by
 * view-type string, and installs one handler on the "com.zennerel/native" channel that dispatches on
 * the method name. Calls from native code to Dart use the same channel name: a background notice
 * from onStop and exitApp, volume-key paging events from onKeyDown once Dart enables paging, and
 * an activation trigger on cold start. Those outgoing calls share the stored engine field, which
 * stays null until configuration runs.
 */
package com.tornetra.miaosao;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.internal.OaidHelper;
import com.common.internal.activity.PrivacyWebViewActivity;
import com.common.internal.activity.UserAgreementWebViewActivity;
import com.common.internal.patch.ApkOpenChannel;
import com.common.internal.patch.ApkPatchChannel;
import com.selrevan.sdk.activity.CsjDownloadQuotaRewardVideoActivity;
import com.selrevan.sdk.activity.CsjPureRewardVideoActivity;
import com.selrevan.sdk.activity.CsjReadRewardVideoActivity;
import com.selrevan.sdk.activity.CsjTaskRewardVideoActivity;
import com.velvolor.sdk.view.GdtDownloadQuotaRewardVideoPlatformView;
import com.velvolor.sdk.view.GdtPureRewardVideoPlatformView;
import com.velvolor.sdk.view.GdtRewardVideoPlatformView;
import com.velvolor.sdk.view.GdtTaskRewardVideoPlatformView;
import com.zennerel.bridge.FeedHeightReporter;
import com.zennerel.bridge.FlutterGlobalMessenger;
import com.zennerel.config.AdConfig;
import com.zennerel.config.AdConfigRemoteParams;
import com.zennerel.config.AdSdkInitResultDbHelper;
import com.zennerel.config.AdSdkManager;
import com.zennerel.config.AppAdConfig;
import com.zennerel.config.BaiduMergeAdControls;
import com.zennerel.config.InviteCodeHelper;
import com.zennerel.view.BannerPlatformView;
import com.zennerel.view.FeedPlatformView;
import com.zennerel.view.InterstitialPlatformView;
import com.zennerel.view.RewardPlatformView;
import com.zennerel.wifi.WifiConnector;
import com.umeng.sdk.config.UmAdSdkManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    /**
     * Channel name shared by the incoming Dart handler and every outgoing invokeMethod in this
     * class, so the Dart side must use exactly this string for both directions.
     */
    private static final String NATIVE_CHANNEL = "com.zennerel/native";
    private static final String TAG = "MainActivity";

    /**
     * Page addresses passed as the "extra_url" extra by openPrivacyPolicy and openUserAgreement.
     */
    private static final String PRIVACY_POLICY_URL =
            "https://docs.example/policy-app.html";
    private static final String USER_AGREEMENT_URL =
            "https://docs.example/agreement-app.html";

    /**
     * Assigned in configureFlutterEngine and read by notifyFlutterAppBackground and onKeyDown,
     * which both check it for null because those callbacks can run before configuration.
     */
    private FlutterEngine _flutterEngine;

    /**
     * 翻页键拦截开关（由 Dart 侧 setVolumeKeyPaging 控制）。
     */
    private volatile boolean _volumeKeyPaging = false;

    /**
     * Reuses a pre-warmed engine only if one was cached under this key; returning null makes
     * FlutterActivity create its own engine. The key string must match the one used when the
     * engine was put into the cache.
     */
    @Nullable
    @Override
    public String getCachedEngineId() {
        FlutterEngineCache cache = FlutterEngineCache.getInstance();
        if (cache.contains("miaosao_main_engine")) {
            return "miaosao_main_engine";
        }
        return null;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // The base setup runs first, and the engine is stored right after, so every later step in
        // this method and any outgoing call can reach it.
        super.configureFlutterEngine(flutterEngine);
        _flutterEngine = flutterEngine;
        AdSdkManager.initAd(this);

        BinaryMessenger messenger =
                flutterEngine.getDartExecutor().getBinaryMessenger();
        FlutterGlobalMessenger.attach(messenger);

        PlatformViewRegistry platformViewRegistry =
                flutterEngine.getPlatformViewsController().getRegistry();
        // Dart refers to each factory by these view-type strings, so renaming one here needs the
        // same change on the Dart side. The interstitial, reward and gdt factories also get the
        // messenger, while the banner and feed factories get only the activity.
        platformViewRegistry.registerViewFactory(
                "pangle_banner_view", new BannerPlatformView.Factory(this));
        platformViewRegistry.registerViewFactory(
                "merge_pangle_feed", new FeedPlatformView.Factory(this));
        platformViewRegistry.registerViewFactory(
                "merge_pangle_interstitial",
                new InterstitialPlatformView.Factory(this, messenger));
        platformViewRegistry.registerViewFactory(
                "merge_pangle_reward",
                new RewardPlatformView.Factory(this, messenger));
        platformViewRegistry.registerViewFactory(
                "gdt_read_reward", new GdtRewardVideoPlatformView.Factory(this, messenger));
        platformViewRegistry.registerViewFactory(
                "gdt_task_reward",
                new GdtTaskRewardVideoPlatformView.Factory(this, messenger));
        platformViewRegistry.registerViewFactory(
                "gdt_pure_reward",
                new GdtPureRewardVideoPlatformView.Factory(this, messenger));
        platformViewRegistry.registerViewFactory(
                "gdt_download_quota_reward",
                new GdtDownloadQuotaRewardVideoPlatformView.Factory(this, messenger));

        ApkPatchChannel.register(flutterEngine, this);
        ApkOpenChannel.register(flutterEngine, this);
        FeedHeightReporter.bind(messenger);

        // Each branch must answer result once, with success or notImplemented, or the Dart future
        // never completes. generateInviteCode, connectWifi, getOaid and getIpv6 answer later from
        // callbacks instead of inline.
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), NATIVE_CHANNEL)
                .setMethodCallHandler(
                        (call, result) -> {
                            if ("openPrivacyPolicy".equals(call.method)) {
                                openPrivacyPolicy();
                                result.success(null);
                } else if ("openUserAgreement".equals(call.method)) {
                    openUserAgreement();
                    result.success(null);
                } else if ("exitApp".equals(call.method)) {
                                // The background notice is sent before the process is ended; the
                                // reply after killProcess may never be delivered, because the
                                // process is killed first.
                                notifyFlutterAppBackground();
                                UmAdSdkManager.onKillProcess(MainActivity.this);
                                android.os.Process.killProcess(android.os.Process.myPid());
                                result.success(null);
                            } else if ("getAdSlotIds".equals(call.method)) {
                                // Every value in the map is a non-null string. The three
                                // specialised reward slots fall back to the plain reward code when
                                // their own code is null or empty. Example: task code "" and
                                // reward code "R1" give taskReward "R1"; both null give "".
                                HashMap<String, Object> slotIds = new HashMap<>();
                                AdConfig config = AdSdkManager.getAdConfig(this);
                                slotIds.put("banner", nvl(config.getAdBannerCode()));
                                slotIds.put("bannerMini", nvl(config.getAdMiniBannerCode()));
                                slotIds.put("interstitial", nvl(config.getAdInterstitialCode()));
                                // The "feed" entry is filled from the adFreeCode setting.
                                slotIds.put("feed", nvl(config.getAdFreeCode()));
                                slotIds.put("reward", nvl(config.getAdRewardCode()));
                                String _taskCode = config.getAdTaskCode();
                                slotIds.put("taskReward",
                                        TextUtils.isEmpty(_taskCode) ? nvl(config.getAdRewardCode()) : _taskCode);
                                String _pureCode = config.getAdPureCode();
                                slotIds.put("pureReward",
                                        TextUtils.isEmpty(_pureCode) ? nvl(config.getAdRewardCode()) : _pureCode);
                                String _downloadCode = config.getAdDownloadCode();
                                slotIds.put("downloadQuotaReward",
                                        TextUtils.isEmpty(_downloadCode) ? nvl(config.getAdRewardCode()) : _downloadCode);
                                result.success(slotIds);
                            } else if ("getAdChannel".equals(call.method)) {
                                result.success(AdSdkManager.getAdChannel(this));
                            } else if ("getIsAdEnabled".equals(call.method)) {
                                result.success(AdSdkManager.isAdEnabled(this));
                            } else if ("getIsBannerEnabled".equals(call.method)) {
                                result.success(AdSdkManager.isBannerEnabled(this));
                            } else if ("getIsInterstitialEnabled".equals(call.method)) {
                                result.success(AdSdkManager.isInterstitialEnabled(this));
                            } else if ("getIsRewardEnabled".equals(call.method)) {
                                result.success(AdSdkManager.isRewardEnabled(this));
                            } else if ("getIsFeedEnabled".equals(call.method)) {
                                result.success(AdSdkManager.isFeedEnabled(this));
                            } else if ("refreshAdConfig".equals(call.method)) {
                                AdSdkManager.refreshFromRemote(this);
                                result.success(null);
                            } else if ("getInviteCode".equals(call.method)) {
                                result.success(InviteCodeHelper.getInviteCode(this));
                            } else if ("generateInviteCode".equals(call.method)) {
                                // A saved code is returned at once. Otherwise the reply waits for
                                // UmAdSdkManager readiness and then for generation, and both a
                                // null code and a readiness failure reply "", so Dart gets an
                                // empty string instead of an error.
                                if (InviteCodeHelper.hasInviteCode(this)) {
                                    result.success(InviteCodeHelper.getInviteCode(this));
                                    return;
                                }
                                UmAdSdkManager.ensureReady(this, new UmAdSdkManager.ReadyCallback() {
                                    @Override public void onReady() {
                                        InviteCodeHelper.generateInviteCode(MainActivity.this,
                                                code -> result.success(code != null ? code : ""));
                                    }
                                    @Override public void onFailed() {
                                        result.success("");
                                    }
                                });
                            } else if ("syncInviteCode".equals(call.method)) {
                                // Non-map arguments are treated as an empty map, and a missing or
                                // non-string inviteCode becomes "". An empty code is not saved, so
                                // it never overwrites a stored one, yet the reply is true either
                                // way.
                                @SuppressWarnings("unchecked")
                                Map<String, Object> args = call.arguments instanceof Map
                                        ? (Map<String, Object>) call.arguments : new HashMap<>();
                                Object inviteCodeRaw = args.get("inviteCode");
                                String inviteCode = inviteCodeRaw instanceof String ? (String) inviteCodeRaw : "";
                                Log.i(TAG, "syncInviteCode: inviteCode=" + inviteCode);
                                if (!inviteCode.isEmpty()) {
                                    InviteCodeHelper.saveInviteCode(this, inviteCode);
                                }
                                result.success(true);
                            } else if ("getAdSdkInitResult".equals(call.method)) {
                                // Returns whatever AdSdkInitResultDbHelper.read produces,
                                // unchanged.
                                result.success(AdSdkInitResultDbHelper.read(this));
                            } else if ("withdrawPrivacyConsent".equals(call.method)) {
                                AdSdkManager.getProvider(this).revokePrivacyConsent(this);
                                result.success(null);
                            } else if ("openRewardVideoDemo".equals(call.method)) {
                                // 穿山甲 SDK DEMO/调试页，直接跳出原生 Activity（通道 1 为穿山甲）
                                if (AdSdkManager.getAdChannel(this) != 1) {
                                    // On any channel other than 1 the branch shows a toast and
                                    // replies null, the same reply as a successful launch, so Dart
                                    // cannot tell the two cases apart.
                                    Toast.makeText(this,
                                            "非穿山甲通道,请在广告 DEMO 页使用「请求并展示激励视频」",
                                            Toast.LENGTH_SHORT).show();
                                    result.success(null);
                                    return;
                                }
                                Intent rewardIntent = new Intent(MainActivity.this, CsjReadRewardVideoActivity.class);
                                // Only this read variant passes the reward code id under
                                // "vertical_rit"; the task, pure and download-quota variants below
                                // start their activities with no extras.
                                rewardIntent.putExtra("vertical_rit", AppAdConfig.rewardCodeId(MainActivity.this));
                                startActivity(rewardIntent);
                                result.success(null);
                            } else if ("openTaskRewardVideoDemo".equals(call.method)) {
                                if (AdSdkManager.getAdChannel(this) != 1) {
                                    Toast.makeText(this,
                                            "非穿山甲通道,请在任务广场页使用「观看视频」",
                                            Toast.LENGTH_SHORT).show();
                                    result.success(null);
                                    return;
                                }
                                startActivity(new Intent(MainActivity.this, CsjTaskRewardVideoActivity.class));
                                result.success(null);
                            } else if ("openPureRewardVideoDemo".equals(call.method)) {
                                if (AdSdkManager.getAdChannel(this) != 1) {
                                    Toast.makeText(this,
                                            "非穿山甲通道,请在任务广场页使用「观看视频」",
                                            Toast.LENGTH_SHORT).show();
                                    result.success(null);
                                    return;
                                }
                                startActivity(new Intent(MainActivity.this, CsjPureRewardVideoActivity.class));
                                result.success(null);
                            } else if ("openDownloadQuotaRewardVideoDemo".equals(call.method)) {
                                if (AdSdkManager.getAdChannel(this) != 1) {
                                    Toast.makeText(this,
                                            "非穿山甲通道,请在任务广场页使用「观看视频」",
                                            Toast.LENGTH_SHORT).show();
                                    result.success(null);
                                    return;
                                }
                                startActivity(new Intent(MainActivity.this, CsjDownloadQuotaRewardVideoActivity.class));
                                result.success(null);
                            } else if ("showInterstitial".equals(call.method)) {
                                // 仅百度通道（3）由原生侧展示插屏
                                if (AdSdkManager.getAdChannel(this) == 3) {
                                    // Replies true only for channel 3, after asking the native
                                    // side to show the interstitial; every other channel gets
                                    // false.
                                    BaiduMergeAdControls.showInterstitial(this);
                                    result.success(true);
                                } else {
                                    result.success(false);
                                }
                            } else if ("showRewardVideo".equals(call.method)) {
                                // Channel 1 launches the same activity and extra as
                                // openRewardVideoDemo, and channel 3 goes through
                                // BaiduMergeAdControls. A true reply only means a display was
                                // started; any other channel replies false.
                                int ch = AdSdkManager.getAdChannel(this);
                                if (ch == 1) {
                                    Intent intent = new Intent(MainActivity.this, CsjReadRewardVideoActivity.class);
                                    intent.putExtra("vertical_rit", AppAdConfig.rewardCodeId(MainActivity.this));
                                    startActivity(intent);
                                    result.success(true);
                                } else if (ch == 3) {
                                    BaiduMergeAdControls.showRewardVideo(this, null, null, null);
                                    result.success(true);
                                } else {
                                    result.success(false);
                                }
                            } else if ("connectWifi".equals(call.method)) {
                                // Missing or mistyped arguments get defaults: ssid and password
                                // become "", security becomes "WPA", and hidden is true only for
                                // an exact Boolean true. Example: {"ssid":"Home"} connects to
                                // "Home" with password "", security "WPA", not hidden.
                                @SuppressWarnings("unchecked")
                                Map<String, Object> wifiArgs = call.arguments instanceof Map
                                        ? (Map<String, Object>) call.arguments : new HashMap<>();
                                Object ssidRaw = wifiArgs.get("ssid");
                                Object pwdRaw = wifiArgs.get("password");
                                Object secRaw = wifiArgs.get("security");
                                Object hiddenRaw = wifiArgs.get("hidden");
                                String ssid = ssidRaw instanceof String ? (String) ssidRaw : "";
                                String password = pwdRaw instanceof String ? (String) pwdRaw : "";
                                String security = secRaw instanceof String ? (String) secRaw : "WPA";
                                boolean hidden = Boolean.TRUE.equals(hiddenRaw);
                                WifiConnector.connect(MainActivity.this, ssid, password, security, hidden,
                                        (success, message) -> runOnUiThread(() -> {
                                            HashMap<String, Object> reply = new HashMap<>();
                                            reply.put("success", success);
                                            reply.put("message", message);
                                            result.success(reply);
                                        }));
                            } else if ("openWifiSettings".equals(call.method)) {
                                WifiConnector.openWifiSettings(MainActivity.this);
                                result.success(true);
                            } else if ("setVolumeKeyPaging".equals(call.method)) {
                                // Any non-Boolean argument, null included, turns paging off.
                                _volumeKeyPaging = call.arguments instanceof Boolean
                                        && Boolean.TRUE.equals(call.arguments);
                                result.success(null);
                            } else if ("getOaid".equals(call.method)) {
                                // A null OAID is sent to Dart as "", matching the other string
                                // getters here.
                                OaidHelper.fetchOaid(this, oaid ->
                                        result.success(oaid != null ? oaid : ""));
                            } else if ("getDeviceModel".equals(call.method)) {
                                // Build fields are guarded so Dart always receives a string, never
                                // null.
                                String model = Build.MODEL;
                                result.success(model != null ? model : "");
                            } else if ("getOsVersion".equals(call.method)) {
                                String osVer = Build.VERSION.RELEASE;
                                result.success(osVer != null ? osVer : "");
                            } else if ("getIpv6".equals(call.method)) {
                                // 网络请求必须在子线程执行
                                // Each call starts a new named thread, so repeated calls each
                                // create their own thread; the answer goes back on the UI thread.
                                new Thread(() -> {
                                    String ipv6 = AdConfigRemoteParams.resolveIpv6();
                                    runOnUiThread(() -> result.success(ipv6));
                                }, "getIpv6").start();
                            } else {
                                // Unknown method names reach Dart as a missing-implementation
                                // error rather than a null result.
                                result.notImplemented();
                            }
                        });

        // 冷启动时由原生侧通知 Dart 侧触发 OCPC 激活上报
        if (getIntent().getBooleanExtra("cold_start", false)) {
            // Sent only when the launching intent carries cold_start set to true; a missing extra
            // counts as false. The call is fire-and-forget, with no result callback.
            new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(), NATIVE_CHANNEL)
                    .invokeMethod("triggerOcpcActivate", null);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, after the base handling, so Dart hears about each move to the
        // background, not only the exit.
        notifyFlutterAppBackground();
    }

    /**
     * Copies the field to a local so the null check and the later use see the same engine. Any
     * Throwable from the call is only logged, so a failed notice cannot crash onStop or stop the
     * exitApp path.
     */
    private void notifyFlutterAppBackground() {
        FlutterEngine engine = _flutterEngine;
        if (engine == null) return;
        try {
            new MethodChannel(
                    engine.getDartExecutor().getBinaryMessenger(),
                    NATIVE_CHANNEL)
                    .invokeMethod("onAppBackground", null);
        } catch (Throwable t) {
            Log.w(TAG, "notifyFlutterAppBackground failed", t);
        }
    }

    /**
     * Maps null to "" and leaves every other string, including "", unchanged.
     */
    private static String nvl(String s) {
        return s != null ? s : "";
    }

    /**
     * Opens the policy page in its own activity, passing the title and address as "extra_title"
     * and "extra_url" extras.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyWebViewActivity.class);
        intent.putExtra("extra_title", "隐私政策");
        intent.putExtra("extra_url", PRIVACY_POLICY_URL);
        startActivity(intent);
    }

    /**
     * Same pattern as openPrivacyPolicy, with the agreement title and address and its own
     * activity.
     */
    private void openUserAgreement() {
        Intent intent = new Intent(this, UserAgreementWebViewActivity.class);
        intent.putExtra("extra_title", "用户协议");
        intent.putExtra("extra_url", USER_AGREEMENT_URL);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With paging on, volume up sends "prev" and volume down sends "next" to Dart. True is
        // returned even when the engine is null, so the key is still consumed and the system
        // volume does not change. Other keys, or paging off, go to the base handling.
        if (_volumeKeyPaging) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (_flutterEngine != null) {
                    new MethodChannel(_flutterEngine.getDartExecutor().getBinaryMessenger(), NATIVE_CHANNEL)
                            .invokeMethod("volumeKeyDown", "prev");
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (_flutterEngine != null) {
                    new MethodChannel(_flutterEngine.getDartExecutor().getBinaryMessenger(), NATIVE_CHANNEL)
                            .invokeMethod("volumeKeyDown", "next");
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to WifiConnector after the base handling, so it receives the
        // outcome of its location permission request along with the request code.
        WifiConnector.onLocationPermissionResult(this, requestCode, grantResults);
    }
}
