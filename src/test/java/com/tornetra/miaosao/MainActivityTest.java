package com.tornetra.miaosao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.common.internal.FlutterEngineWarmup;
import com.tornetra.stubs.adconfig.AdConfigServer;
import com.umeng.sdk.config.UmAdSdkManager;

import io.flutter.plugin.common.DartMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AdConfigServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("umeng.oaid");
    }

    private Intent launch(String config) throws Exception {
        server = AppDriver.serve(config);
        return AppDriver.launchAndAgree();
    }

    private static Object value(String method, Object args) throws Exception {
        AppDriver.Reply reply = AppDriver.call(AppDriver.NATIVE, method, args);
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    private static boolean sent(String method) {
        for (DartMessenger.Sent s : AppDriver.dart().getSent()) {
            if (s.call.method.equals(method)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void warmedEngineAnswersBeforeMainAndReleasesConsentWaitOnAgree() throws Exception {
        server = AppDriver.serve(AppDriver.config("adType", "3"));
        AppDriver.freshProcess();
        ActivityController<com.zennerel.activity.SplashAdActivity> splash =
                Robolectric.buildActivity(com.zennerel.activity.SplashAdActivity.class).setup();
        AppDriver.Reply consent = new AppDriver.Reply();
        AppDriver.dart().callFromDart("com.zennerel/privacy_consent", "awaitPrivacyConsent", null, consent);
        AppDriver.idle(100);
        assertNull(consent.kind);
        assertEquals("success", AppDriver.call(AppDriver.NATIVE, "getInviteCode", null).kind);
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.privacy_dialog_agree).performClick();
        AppDriver.idle(100);
        assertEquals("success", consent.kind);
        assertNotNull(com.tornetra.miaosao.start.StartFlow.awaitNextActivity(splash.get()));
        // The warm-up's native channel answers from the config the splash just saved.
        assertEquals(3, value("getAdChannel", null));
        assertNotNull(io.flutter.embedding.engine.FlutterEngineCache.getInstance()
                .get(FlutterEngineWarmup.ENGINE_ID));
    }

    @Test
    public void coldStartNotifiesDartAndChannelAnswersFromServedConfig() throws Exception {
        AppDriver.startMain(launch(AppDriver.config("adType", "2", "adTaskCode", "\"\"",
                "adRewardCode", "\"R1\"", "adFreeStatus", "0")));
        assertTrue(sent("triggerOcpcActivate"));
        assertEquals(2, value("getAdChannel", null));
        Map<?, ?> slots = (Map<?, ?>) value("getAdSlotIds", null);
        assertEquals("R1", slots.get("taskReward"));
        assertEquals("csj-pure-1106", slots.get("pureReward"));
        assertEquals(true, value("getIsBannerEnabled", null));
        assertEquals(false, value("getIsFeedEnabled", null));
        assertEquals("notImplemented", AppDriver.call(AppDriver.NATIVE, "noSuchMethod", null).kind);
        Map<?, ?> init = (Map<?, ?>) value("getAdSdkInitResult", null);
        assertEquals(true, ((Map<?, ?>) init.get("gdt")).get("success"));
    }

    @Test
    public void adStatusOffTurnsEveryTypeOff() throws Exception {
        AppDriver.startMain(launch(AppDriver.config("adStatus", "0")));
        for (String m : new String[] {"getIsAdEnabled", "getIsBannerEnabled", "getIsRewardEnabled"}) {
            assertEquals(m, false, value(m, null));
        }
    }

    @Test
    public void inviteCodeSurvivesRestartAndEmptySyncKeepsIt() throws Exception {
        Intent main = launch(AppDriver.config());
        AppDriver.startMain(main);
        String code = (String) value("generateInviteCode", null);
        assertEquals(8, code.length());
        assertEquals(true, value("syncInviteCode", Collections.singletonMap("inviteCode", "")));
        AppDriver.startMain(main);
        assertEquals(code, value("getInviteCode", null));
        value("syncInviteCode", Collections.singletonMap("inviteCode", "FRIEND01"));
        assertEquals("FRIEND01", value("getInviteCode", null));
    }

    @Test
    public void privacyPagesWithdrawalOaidAndBackground() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch(AppDriver.config())).setup();
        MainActivity main = controller.get();
        value("openPrivacyPolicy", null);
        Intent page = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.common.internal.activity.PrivacyWebViewActivity", page.getComponent().getClassName());
        System.setProperty("umeng.oaid", "oaid-42");
        assertEquals("oaid-42", value("getOaid", null));
        value("withdrawPrivacyConsent", null);
        assertFalse(UmAdSdkManager.isPrivacyAgreed(main));
        controller.pause().stop();
        assertTrue(sent("onAppBackground"));
    }

    @Test
    public void volumeKeysPageOnlyWhenEnabled() throws Exception {
        MainActivity main = AppDriver.startMain(launch(AppDriver.config()));
        android.view.KeyEvent down = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN);
        main.onKeyDown(down.getKeyCode(), down);
        assertFalse(sent("volumeKeyDown"));
        value("setVolumeKeyPaging", true);
        main.onKeyDown(down.getKeyCode(), down);
        List<DartMessenger.Sent> all = AppDriver.dart().getSent();
        assertEquals("next", all.get(all.size() - 1).call.arguments);
    }
}
