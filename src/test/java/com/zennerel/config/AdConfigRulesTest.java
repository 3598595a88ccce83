/*
 * Robolectric tests of how the ad config fetched during the splash launch is saved and read back.
 * Each test serves a JSON body from a local HttpServer whose address goes into the
 * miaosao.adconfig.url property. It then launches SplashAdActivity, agrees to the privacy dialog
 * if one shows, and waits for the next activity. Finally it reads the stored result through
 * AdSdkManager. The last test skips the server: it writes an older-schema ad_native.db by hand and
 * checks that reading it keeps the saved values and defaults the later fields.
 */
package com.zennerel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.tornetra.miaosao.AppDriver;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.miaosao.R;
import com.tornetra.miaosao.start.StartFlow;
import com.zennerel.activity.SplashAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AdConfigRulesTest {
    private HttpServer server;
    /**
     * Volatile because the server's dispatcher thread reads it while the test thread sets it in
     * launch.
     */
    private volatile String body;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        AppDriver.freshProcess();
        // Port 0 lets the system pick a free port; the real port is read back from getAddress
        // before the URL property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path under "/" gets the current body with status 200, and the length is the
            // UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body gives length 0, which HttpServer treats as a chunked response rather
            // than an empty one; close still ends it.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("miaosao.adconfig.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Launches the splash with the given body served, agreeing if the dialog shows. */
    private Intent launch(String served) throws Exception {
        // Set before the activity is built, because the config request can start during setup.
        body = served;
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can still return a dialog from an earlier launch in the same test, so
        // isShowing is checked as well as null.
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.privacy_dialog_agree).performClick();
        }
        return StartFlow.awaitNextActivity(splash);
    }

    @Test
    public void code200IsSavedAndOtherCodesKeepTheSavedConfig() throws Exception {
        launch("{\"code\":200,\"data\":" + AppDriver.config("adType", "2", "adSplashCode", "\"s-200\"") + "}");
        assertEquals(2, AdSdkManager.getAdChannel(app));
        // Codes 500 and 1 are both treated as rejected: the launch still reaches MainActivity, but
        // channel 2 and splash code s-200 from the code-200 answer stay, and s-new is never
        // stored.
        for (String code : new String[] {"500", "1"}) {
            Intent next = launch("{\"code\":" + code + ",\"data\":" + AppDriver.config("adSplashCode", "\"s-new\"") + "}");
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(code, 2, AdSdkManager.getAdChannel(app));
            assertEquals(code, "s-200", AdSdkManager.getAdConfig(app).getAdSplashCode());
        }
    }

    @Test
    public void acceptedAnswerWithoutDataObjectSavesTheDefaultConfigWithAdsOff() throws Exception {
        // As parseAdConfigFromJson documents: without data the config is saved as new AdConfig().
        launch("{\"code\":0,\"data\":" + AppDriver.config("adType", "3") + "}");
        // The first launch stores adType 3; this code-0 answer without data replaces it with the
        // defaults, so the channel equals a fresh AdConfig's and ads are off.
        Intent next = launch("{\"code\":0,\"msg\":\"ok\"}");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new AdConfig().getAdType(), AdSdkManager.getAdChannel(app));
        assertFalse(AdSdkManager.isAdEnabled(app));
    }

    @Test
    public void adTypeOutsideOneToThreeBecomesUmengAndNumericTextIsParsed() throws Exception {
        // Pairs of served adType and expected channel: 7 falls outside 1–3 and gives 0, " 2 " is
        // trimmed to 2, 3.9 is cut to 3, and non-numeric "x" gives 0.
        String[][] cases = {{"7", "0"}, {"\" 2 \"", "2"}, {"3.9", "3"}, {"\"x\"", "0"}};
        for (String[] c : cases) {
            launch("{\"code\":0,\"data\":" + AppDriver.config("adType", c[0]) + "}");
            assertEquals(c[0], Integer.parseInt(c[1]), AdSdkManager.getAdChannel(app));
        }
    }

    @Test
    public void schemaUpgradeKeepsSavedValuesAndDefaultsNewColumns() {
        // Created before any AdSdkManager call, so the app finds an existing file at the old
        // schema instead of creating its own.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ad_native.db"), null);
        old.execSQL("CREATE TABLE ad_config (_id INTEGER PRIMARY KEY, ad_type INTEGER NOT NULL DEFAULT 0,"
                + " ad_code TEXT, ad_status INTEGER NOT NULL DEFAULT 0, ad_splash_code TEXT, ad_banner_code TEXT,"
                + " ad_mini_banner_code TEXT, ad_reward_code TEXT, ad_task_code TEXT, ad_pure_code TEXT,"
                + " ad_download_code TEXT, ad_interstitial_code TEXT, ad_free_code TEXT)");
        old.execSQL("INSERT INTO ad_config (_id, ad_type, ad_code, ad_status, ad_splash_code, ad_reward_code)"
                + " VALUES (1, 3, 'bd-app-9', 1, 'bd-splash-9', 'bd-reward-9')");
        // Closed first so the app opens a complete file with the row written.
        old.close();

        AdConfig c = AdSdkManager.getAdConfig(app);
        assertEquals(3, c.getAdType());
        assertEquals("bd-app-9", c.getAdCode());
        assertEquals(1, c.getAdStatus());
        assertEquals("bd-splash-9", c.getAdSplashCode());
        assertEquals("bd-reward-9", c.getAdRewardCode());
        // Fields with no column in the old table come back as 0 for numbers and null for text.
        assertEquals(0, c.getAdSplashStatus());
        assertEquals(0, c.getCmdStatus());
        assertNull(c.getUmengAppId());
        assertNull(c.getAppAdModeVersion());
        // A row written outside the app still counts as a cached config.
        assertTrue(AdSdkManager.hasCachedAdConfig(app));
        assertEquals(3, AdSdkManager.getAdChannel(app));
    }
}
