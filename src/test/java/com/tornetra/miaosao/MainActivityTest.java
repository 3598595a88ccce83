/*
 * Drives the main screen through the native method channel after a served config, a launch and a
 * privacy agreement. It checks slot ids, on/off flags and SDK init results taken from the config,
 * as well as invite-code persistence, consent withdrawal, legal pages, volume-key paging, the
 * background notice, oaid and ipv6. Replies come through AppDriver.call, and what the app sends to
 * Dart is read back from the messenger's recorded list.
 */
package com.tornetra.miaosao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.common.internal.activity.PrivacyWebViewActivity;
import com.common.internal.activity.UserAgreementWebViewActivity;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.tornetra.stubs.adconfig.AdConfigServer;
import com.umeng.sdk.config.UmAdSdkManager;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.DartMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AdConfigServer server;

    /**
     * Robolectric wipes files between tests but keeps static state: start each test as a new
     * process (no cached engine, schema and SDK start flags cleared).
     */
    @Before
    public void start() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        // One test sets the oaid property for the app to read, so it is cleared here to keep it
        // out of later tests.
        System.clearProperty("umeng.oaid");
    }

    /**
     * Asserts a success reply, naming the method in the failure message, and returns the reply's
     * value.
     */
    private static Object call(String method, Object args) throws Exception {
        AppDriver.Reply r = AppDriver.call(AppDriver.NATIVE, method, args);
        assertEquals(method, "success", r.kind);
        return r.value;
    }

    /** Methods (with their argument) the app sent to Dart on the native channel. */
    private static List<String> sentToDart() {
        List<String> out = new ArrayList<>();
        for (DartMessenger.Sent s : AppDriver.dart().getSent()) {
            if (AppDriver.NATIVE.equals(s.channel)) {
                // Each entry is "method" or "method:arguments", e.g. "volumeKeyDown:next".
                out.add(s.call.method + (s.call.arguments != null ? ":" + s.call.arguments : ""));
            }
        }
        return out;
    }

    @Test
    public void coldStartTriggersActivationAndAnswersFromServedConfig() throws Exception {
        // String fields are passed with their JSON quotes because config replaces the raw value
        // text; numbers go bare.
        server = AppDriver.serve(AppDriver.config("adBannerCode", "\"banner-77\"",
                "adIntersStatus", "0"));
        AppDriver.startMain(AppDriver.launchAndAgree());
        // One simulated second lets the cold-start activation message reach Dart.
        AppDriver.idle(1_000);
        assertTrue(sentToDart().contains("triggerOcpcActivate"));

        Map<?, ?> slots = (Map<?, ?>) call("getAdSlotIds", null);
        assertEquals("banner-77", slots.get("banner"));
        // Fields that were not replaced keep the example config file's values.
        assertEquals("csj-free-1109", slots.get("feed"));
        assertEquals("csj-task-1105", slots.get("taskReward"));
        assertEquals(1, call("getAdChannel", null));
        assertEquals(true, call("getIsBannerEnabled", null));
        // adIntersStatus 0 turns off only the interstitial flag, while the banner stays on.
        assertEquals(false, call("getIsInterstitialEnabled", null));
        Map<?, ?> csj = (Map<?, ?>) ((Map<?, ?>) call("getAdSdkInitResult", null)).get("csj");
        assertEquals(true, csj.get("success"));
    }

    @Test
    public void emptyRewardSlotsFallBackAndAdStatusZeroTurnsAllOff() throws Exception {
        // The task, pure and download reward codes are emptied so each falls back to the
        // adRewardCode value, and adStatus 0 is expected to turn every ad type off.
        server = AppDriver.serve(AppDriver.config("adStatus", "0", "adRewardCode", "\"R1\"",
                "adTaskCode", "\"\"", "adPureCode", "\"\"", "adDownloadCode", "\"\""));
        AppDriver.startMain(AppDriver.launchAndAgree());
        Map<?, ?> slots = (Map<?, ?>) call("getAdSlotIds", null);
        assertEquals("R1", slots.get("taskReward"));
        assertEquals("R1", slots.get("pureReward"));
        assertEquals("R1", slots.get("downloadQuotaReward"));
        for (String m : new String[] {"getIsAdEnabled", "getIsBannerEnabled",
                "getIsInterstitialEnabled", "getIsRewardEnabled", "getIsFeedEnabled"}) {
            assertEquals(m, false, call(m, null));
        }
        // An unknown method gets notImplemented rather than an error.
        assertEquals("notImplemented", AppDriver.call(AppDriver.NATIVE, "noSuchMethod", null).kind);
    }

    @Test
    public void inviteCodeSurvivesEmptySyncAndRestart() throws Exception {
        server = AppDriver.serve(AppDriver.config());
        Intent intent = AppDriver.launchAndAgree();
        ActivityController<MainActivity> first =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        String code = (String) call("generateInviteCode", null);
        assertTrue(code, code.matches("[A-Z0-9]{8}"));
        Map<String, Object> empty = new HashMap<>();
        empty.put("inviteCode", "");
        // Syncing an empty code still replies true but keeps the generated one.
        assertEquals(true, call("syncInviteCode", empty));
        assertEquals(code, call("getInviteCode", null));

        // Destroying the first screen and starting another shows that the code is stored rather
        // than held by the activity. Generating again then returns the stored code instead of a
        // new one.
        first.pause().stop().destroy();
        AppDriver.startMain(intent);
        assertEquals(code, call("getInviteCode", null));
        assertEquals(code, call("generateInviteCode", null));
    }

    @Test
    public void withdrawConsentAndLegalPagesOpenTheirUrls() throws Exception {
        server = AppDriver.serve(AppDriver.config());
        MainActivity main = AppDriver.startMain(AppDriver.launchAndAgree());
        assertTrue(CsjAdSdkManager.isPrivacyAgreed(main));
        // Withdrawing consent clears the agreed state that the SDK manager reports.
        call("withdrawPrivacyConsent", null);
        assertFalse(CsjAdSdkManager.isPrivacyAgreed(main));

        call("openPrivacyPolicy", null);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyWebViewActivity.class.getName(), policy.getComponent().getClassName());
        PrivacyWebViewActivity page =
                Robolectric.buildActivity(PrivacyWebViewActivity.class, policy).setup().get();
        WebView web = page.findViewById(R.id.privacy_web_view);
        // The page loads exactly the URL passed in its extra_url extra, and both legal URLs use
        // https.
        assertEquals(policy.getStringExtra("extra_url"), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));

        call("openUserAgreement", null);
        Intent agreement = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAgreementWebViewActivity.class.getName(),
                agreement.getComponent().getClassName());
        assertTrue(agreement.getStringExtra("extra_url").startsWith("https://"));
    }

    @Test
    public void volumePagingBackgroundNoticeOaidAndIpv6() throws Exception {
        server = AppDriver.serve(AppDriver.config());
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, AppDriver.launchAndAgree()).setup();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With paging on, both volume keys are consumed and forwarded as next and prev.
        call("setVolumeKeyPaging", true);
        assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        call("setVolumeKeyPaging", false);
        // With paging off this press must not be forwarded, so exactly one next is counted below.
        main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        List<String> sent = sentToDart();
        assertEquals(1, sent.stream().filter("volumeKeyDown:next"::equals).count());
        assertTrue(sent.contains("volumeKeyDown:prev"));

        // Pausing and stopping the screen tells Dart that the app went to the background.
        main.pause().stop();
        assertTrue(sentToDart().contains("onAppBackground"));

        // The oaid reply follows this system property, which is set only for this test.
        System.setProperty("umeng.oaid", "oaid-42");
        assertEquals("oaid-42", call("getOaid", null));

        AppDriver.Reply ipv6 = AppDriver.call(AppDriver.NATIVE, "getIpv6", null);
        assertTrue(ipv6.value instanceof String);
        // Reply records the replying thread only on success, and the ipv6 answer must arrive on
        // the main looper thread.
        assertEquals(Looper.getMainLooper().getThread(), ipv6.thread);
    }
}
