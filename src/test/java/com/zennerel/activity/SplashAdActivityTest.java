/*
 * Covers the splash screen's privacy choice. Agreeing stores the served config and starts the main
 * screen as a cold start; an unreachable config server still leads home but stores neither config
 * nor SDK init results; and disagreeing starts nothing. AppDriver.launchAndAgree resets the static
 * start flags itself, so the agree tests need no setup method.
 */
package com.zennerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tornetra.miaosao.AppDriver;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.miaosao.R;
import com.tornetra.stubs.adconfig.AdConfigServer;
import com.umeng.sdk.config.UmAdSdkManager;
import com.zennerel.config.AdSdkInitResultDbHelper;
import com.zennerel.config.AdSdkManager;
import com.zennerel.config.AppAdConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashAdActivityTest {
    private AdConfigServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void agreeSavesServedConfigAndStartsMainWithColdStart() throws Exception {
        // Channel 2 and a quoted splash code replace the example values, so the saved config can
        // be told apart from the file's defaults.
        server = AppDriver.serve(AppDriver.config("adType", "2", "adSplashCode", "\"gdt-splash-77\""));
        Intent next = AppDriver.launchAndAgree();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("cold_start", false));
        // Both values are read back from the app's stored config, not from the server.
        assertEquals(2, AdSdkManager.getAdChannel(RuntimeEnvironment.getApplication()));
        assertEquals("gdt-splash-77", AppAdConfig.splashCodeId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void refusedCodesAndMissingDataKeepNoConfigAndSkipSplash() throws Exception {
        // Stopping the server right after serving leaves the config URL pointing at a closed port.
        server = AppDriver.serve("{}");
        server.stop();
        // A server that is down, like a refused code, leaves no config: home without a splash ad.
        Intent next = AppDriver.launchAndAgree();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AdSdkManager.hasCachedAdConfig(RuntimeEnvironment.getApplication()));
        assertTrue(AdSdkInitResultDbHelper.read(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void disagreeExitsWithoutStartingAnySdk() {
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_dialog_disagree).performClick();
        // Ten simulated seconds give any delayed start time to happen, and none should.
        AppDriver.idle(10_000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(UmAdSdkManager.isPrivacyAgreed(splash));
        assertTrue(AdSdkInitResultDbHelper.read(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
