/*
 * Robolectric tests of the connectWifi and openWifiSettings calls that Dart makes on
 * AppDriver.NATIVE. Before each test the app is launched to MainActivity with a default served
 * config, and Wi-Fi is turned on. The connectWifi tests check the saved WifiNetworkSuggestion, the
 * single network callback the app registers, and the reply map with success and message. The reply
 * stays pending until the test fires onAvailable or onUnavailable on that callback.
 */
package com.zennerel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;

import com.tornetra.miaosao.AppDriver;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.stubs.adconfig.AdConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private AdConfigServer server;
    private MainActivity main;
    private WifiManager wifi;
    private ConnectivityManager cm;

    @Before
    public void launch() throws Exception {
        server = AppDriver.serve(AppDriver.config());
        main = AppDriver.startMain(AppDriver.launchAndAgree());
        wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi starts on so the connect cases get past the Wi-Fi-off refusal; the refusal test
        // turns it off for its last case.
        wifi.setWifiEnabled(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static Map<String, Object> net(String ssid, String password, String security, boolean hidden) {
        Map<String, Object> m = new HashMap<>();
        m.put("ssid", ssid);
        m.put("password", password);
        m.put("security", security);
        m.put("hidden", hidden);
        return m;
    }

    private ConnectivityManager.NetworkCallback onlyCallback() {
        // Fails unless exactly one callback is registered, so a missing or duplicated request
        // fails the test instead of picking one.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void connectSavesSuggestionRequestsNetworkAndAnswersWhenAvailable() throws Exception {
        // The spaces show the app trims input: " Home " is saved as "Home", and " wpa3 " is taken
        // as WPA3 in any case.
        Map<String, Object> args = net(" Home ", "secret-123", " wpa3 ", true);
        AppDriver.Reply reply = new AppDriver.Reply();
        AppDriver.dart().callFromDart(AppDriver.NATIVE, "connectWifi", args, reply);
        AppDriver.idle(100);
        // No answer yet after idling: connectWifi replies only once the network callback fires.
        assertNull(reply.kind);
        // SDK 35 takes the suggestion + specifier path, which asks for no runtime permission.
        assertNull(shadowOf(main).getLastRequestedPermission());
        WifiNetworkSuggestion s = wifi.getNetworkSuggestions().get(0);
        assertEquals("Home", s.getSsid());
        assertEquals("secret-123", s.getPassphrase());
        assertTrue(s.isHiddenSsid());
        assertTrue(s.getWifiConfiguration().allowedKeyManagement.get(8 /* KeyMgmt.SAE, WPA3 */));

        onlyCallback().onAvailable(ShadowNetwork.newInstance(5));
        AppDriver.idle(100);
        // The success message names the trimmed SSID.
        assertEquals(Map.of("success", true, "message", "已连接 Home，并已保存到系统"), reply.value);
        // The request stays, so the connected network is kept.
        onlyCallback();
    }

    @Test
    public void unavailableNetworkAnswersByWhetherTheSuggestionWasSaved() throws Exception {
        String[][] cases = {
                {String.valueOf(WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS), "已保存网络，系统将稍后自动连接 Cafe（或点「去系统设置」手动连）"},
                {String.valueOf(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED), "连接超时或已取消"}};
        for (String[] c : cases) {
            // With SUCCESS the unavailable answer says the network was saved for later; with
            // APP_DISALLOWED it gives the timeout-or-cancelled message.
            shadowOf(wifi).setAddNetworkSuggestionsResult(Integer.parseInt(c[0]));
            AppDriver.Reply reply = new AppDriver.Reply();
            // An empty password with NOPASS describes an open network.
            AppDriver.dart().callFromDart(AppDriver.NATIVE, "connectWifi", net("Cafe", "", "NOPASS", false), reply);
            AppDriver.idle(100);
            // Each pass asserts exactly one callback, so the previous pass's callback must be gone
            // after its onUnavailable.
            onlyCallback().onUnavailable();
            AppDriver.idle(100);
            assertEquals(Map.of("success", false, "message", c[1]), reply.value);
        }
    }

    @Test
    public void refusesBlankSsidWepAndWifiOffWithoutRequestingANetwork() throws Exception {
        // Three refusals: an SSID blank after trimming, WEP in any case, and Wi-Fi off; null marks
        // the Wi-Fi-off case, which uses a valid network.
        Object[][] cases = {
                {net("  ", "p", "WPA2", false), "WIFI 名称为空"},
                {net("Home", "p", "wep", false), "WEP 加密暂不支持，请改用 WPA/WPA2"},
                {null, "Wi-Fi 未开启，请先打开 Wi-Fi 开关"}};
        for (Object[] c : cases) {
            if (c[0] == null) {
                // Wi-Fi stays off after this, which is why this case comes last.
                wifi.setWifiEnabled(false);
            }
            Object args = c[0] != null ? c[0] : net("Home", "p", "WPA2", false);
            AppDriver.Reply reply = AppDriver.call(AppDriver.NATIVE, "connectWifi", args);
            assertEquals(Map.of("success", false, "message", c[1]), reply.value);
        }
        // None of the refusals saved a suggestion or registered a callback.
        assertTrue(wifi.getNetworkSuggestions().isEmpty());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void openWifiSettingsStartsTheSettingsScreen() throws Exception {
        assertEquals(true, AppDriver.call(AppDriver.NATIVE, "openWifiSettings", null).value);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
        // The settings screen is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
