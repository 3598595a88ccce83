/*
 * Checks the Flutter engine that the splash screen starts and caches before the main screen
 * exists. A privacy-consent query from Dart stays unanswered until the user agrees, and the native
 * channel already answers the ad channel and a saved invite code, while slot ids are left
 * unanswered.
 */
package com.common.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tornetra.miaosao.AppDriver;
import com.tornetra.miaosao.R;
import com.tornetra.stubs.adconfig.AdConfigServer;
import com.zennerel.activity.SplashAdActivity;
import com.zennerel.config.InviteCodeHelper;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlutterEngineWarmupTest {
    private static final String PRIVACY = "com.zennerel/privacy_consent";
    private AdConfigServer server;

    @Before
    public void start() throws Exception {
        // Clears the cached engine and the static start flags, so the splash must build and cache
        // its own engine rather than find one left by an earlier test.
        AppDriver.freshProcess();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void splashCachesEngineAndHoldsConsentQueryUntilAgree() throws Exception {
        server = AppDriver.serve(AppDriver.config("adType", "2"));
        Robolectric.buildActivity(SplashAdActivity.class).setup();
        AppDriver.idle(100);
        assertNotNull(FlutterEngineCache.getInstance().get("miaosao_main_engine"));

        AppDriver.Reply waiting = new AppDriver.Reply();
        // Sent through callFromDart instead of AppDriver.call, which would spin for up to about
        // five seconds waiting; here the reply is expected to stay pending.
        AppDriver.dart().callFromDart(PRIVACY, "awaitPrivacyConsent", null, waiting);
        AppDriver.idle(2_000);
        // Two seconds of simulated time without a click still leave the reply unset, so the query
        // is held rather than refused.
        assertNull(waiting.kind);

        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_dialog_agree).performClick();
        AppDriver.idle(100);
        assertEquals("success", waiting.kind);
        assertEquals(true, waiting.value);
        // With consent stored, a later query answers at once.
        assertEquals(true, AppDriver.call(PRIVACY, "awaitPrivacyConsent", null).value);
    }

    @Test
    public void nativeChannelAnswersChannelAndInviteCodeBeforeMain() throws Exception {
        // Saved before launch, so the warm-up handler finds a stored code to answer with.
        InviteCodeHelper.saveInviteCode(RuntimeEnvironment.getApplication(), "KEPT1234");
        server = AppDriver.serve(AppDriver.config("adType", "3"));
        AppDriver.launchAndAgree();
        // MainActivity is not created yet: the warm-up handler answers.
        assertEquals(3, AppDriver.call(AppDriver.NATIVE, "getAdChannel", null).value);
        assertEquals("KEPT1234", AppDriver.call(AppDriver.NATIVE, "getInviteCode", null).value);
        // The warm-up handler does not answer slot ids before the main screen exists, so Dart gets
        // notImplemented.
        assertEquals("notImplemented", AppDriver.call(AppDriver.NATIVE, "getAdSlotIds", null).kind);
    }
}
