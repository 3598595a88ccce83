/*
 * Checks what the ad code reports back to Dart: reward and interstitial results on their callback
 * channels, ad statistics held until Dart says it is ready, and native shows that run before
 * platform views queued behind them. Views are created straight through the cached engine's views
 * controller, as Dart would create them. The messages recorded by the Dart messenger are reduced
 * to short strings, so each test can compare a whole sequence at once.
 */
package com.selrevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.common.internal.FlutterEngineWarmup;
import com.tornetra.miaosao.AppDriver;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.stubs.adconfig.AdConfigServer;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Jobs 5-7: reward and interstitial callbacks, ad statistics, Baidu native shows. */
@RunWith(RobolectricTestRunner.class)
public class AdCallbacksTest {
    private static final String REWARD = "com.zennerel/reward_callback";
    private static final String INTERSTITIAL = "com.zennerel/interstitial_callback";
    private AdConfigServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Serves the example config with the given fields replaced, then launches, agrees to privacy
     * and starts the main screen from the intent the splash produced.
     */
    private MainActivity launch(String... config) throws Exception {
        server = AppDriver.serve(AppDriver.config(config));
        return AppDriver.startMain(AppDriver.launchAndAgree());
    }

    /**
     * Creates a platform view of the given type with view id 1 and a codeId creation parameter.
     */
    private static void createView(String viewType, String codeId) {
        Map<String, Object> params = new HashMap<>();
        params.put("codeId", codeId);
        FlutterEngineCache.getInstance().get(FlutterEngineWarmup.ENGINE_ID)
                .getPlatformViewsController().createView(viewType, 1, params);
    }

    /** The calls the app sent to Dart on the channel, as "method slotId reason-or-reward" lines. */
    private static List<String> sent(String channel) {
        return AppDriver.dart().getSent().stream().filter(s -> s.channel.equals(channel))
                .map(s -> s.call.method + " " + ((Map<?, ?>) s.call.arguments).get("slotId")
                        + " " + detail((Map<?, ?>) s.call.arguments))
                .collect(Collectors.toList());
    }

    /**
     * Reward calls carry valid and extra.rewardType, e.g. "true task"; other calls give their
     * reason or an empty string, which is why a shown line ends in a space.
     */
    private static String detail(Map<?, ?> args) {
        if (args.containsKey("valid")) {
            return args.get("valid") + " " + ((Map<?, ?>) args.get("extra")).get("rewardType");
        }
        return args.containsKey("reason") ? String.valueOf(args.get("reason")) : "";
    }

    @Test
    public void csjRewardActivitiesLoadShowAndReportRewardThenFinish() throws Exception {
        MainActivity main = launch("adType", "1");
        String[][] demos = {
                {"openRewardVideoDemo", "csj-reward-1104", "reward"},
                {"openTaskRewardVideoDemo", "csj-task-1105", "task"},
                {"openPureRewardVideoDemo", "csj-pure-1106", "adFree"},
                {"openDownloadQuotaRewardVideoDemo", "csj-download-1107", "download"}};
        for (String[] demo : demos) {
            // Each demo method must reply success and start an activity; the activity's class is
            // read from the started intent and built with that intent.
            assertEquals("success", AppDriver.call(AppDriver.NATIVE, demo[0], null).kind);
            Intent started = shadowOf(main).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    started.getComponent().getClassName());
            Activity reward = Robolectric.buildActivity(cls, started).setup().get();
            // Three simulated seconds let the ad load, show, reward and close. Only this slot's
            // calls are kept, because calls from earlier demos stay in the recorded list.
            AppDriver.idle(3_000);
            List<String> calls = sent(REWARD).stream().filter(c -> c.contains(demo[1]))
                    .collect(Collectors.toList());
            assertEquals(List.of("shown " + demo[1] + " ", "reward " + demo[1] + " true " + demo[2],
                    "finished " + demo[1] + " complete", "finished " + demo[1] + " closed"), calls);
            // After reporting, the reward activity finishes itself.
            assertTrue(reward.isFinishing());
        }
    }

    @Test
    public void csjInterstitialIsShownOnceAndFinishesOnce() throws Exception {
        launch("adType", "1");
        createView("merge_pangle_interstitial", "csj-inter-9");
        AppDriver.idle(5_000);
        // Exactly one shown and one finished call, with no repeats, even after five seconds.
        assertEquals(List.of("shown csj-inter-9 ", "finished csj-inter-9 closed"), sent(INTERSTITIAL));
    }

    @Test
    public void interstitialsAndRewardsArrivingAfterTheActivityFinishedEndTheirJobs() throws Exception {
        MainActivity main = launch("adType", "1");
        // Finishing the main screen before the view exists makes the interstitial end at once with
        // reason aborted.
        main.finish();
        createView("merge_pangle_interstitial", "csj-inter-9");
        AppDriver.idle(3_000);
        assertEquals(List.of("finished csj-inter-9 aborted"), sent(INTERSTITIAL));

        // Stopped here because the second launch overwrites the server field, and the after-test
        // hook stops only the latest server.
        server.stop();
        main = launch("adType", "3");
        createView("merge_pangle_interstitial", "bd-inter-9");
        createView("merge_pangle_reward", "bd-reward-9");
        AppDriver.idle(100);
        // This time both ads are created first and given 100 ms before the activity finishes, so
        // each job ends with activity_dead instead.
        main.finish();
        AppDriver.idle(3_000);
        assertEquals(List.of("finished bd-inter-9 activity_dead"), sent(INTERSTITIAL));
        assertEquals(List.of("finished bd-reward-9 activity_dead"), sent(REWARD));
    }

    @Test
    public void adStatsReachDartOnlyAfterDartReady() throws Exception {
        launch("adType", "3");
        createView("merge_pangle_feed", "bd-free-77");
        AppDriver.idle(3_000);
        String stats = "com.zennerel/ad_stats_callback";
        // Before dartReady nothing is sent on the statistics channel, even though a feed view has
        // run for three seconds.
        assertTrue(AppDriver.dart().getSent().stream().noneMatch(s -> s.channel.equals(stats)));

        assertEquals("success", AppDriver.call(stats, "dartReady", null).kind);
        AppDriver.idle(100);
        List<Object> types = AppDriver.dart().getSent().stream()
                .filter(s -> s.channel.equals(stats) && s.call.method.equals("record"))
                .map(s -> ((Map<?, ?>) s.call.arguments).get("type") + "/"
                        + ((Map<?, ?>) s.call.arguments).get("code"))
                .collect(Collectors.toList());
        // The buffered records include the splash shown at launch and the feed view, as type/code
        // pairs; containsAll allows other records as well.
        assertTrue(types.toString(), types.containsAll(List.of("splash/csj-splash-1101", "feed/bd-free-77")));
    }

    @Test
    public void baiduNativeShowsRunTheControllersAheadOfQueuedViews() throws Exception {
        launch("adType", "3");
        assertEquals(true, AppDriver.call(AppDriver.NATIVE, "showInterstitial", null).value);
        assertEquals(true, AppDriver.call(AppDriver.NATIVE, "showRewardVideo", null).value);
        // Views created now queue behind the native ads, which show for about a second.
        createView("merge_pangle_interstitial", "bd-inter-9");
        createView("merge_pangle_reward", "bd-reward-9");
        AppDriver.idle(500);
        // Half a second in, the native ads still hold the screen, so neither queued view has sent
        // anything.
        assertEquals(List.of(), sent(INTERSTITIAL));
        assertEquals(List.of(), sent(REWARD));

        // By 5.5 simulated seconds both queued views have shown and closed, and the reward view
        // reports reward type reward.
        AppDriver.idle(5_000);
        assertEquals(List.of("shown bd-inter-9 ", "finished bd-inter-9 closed"), sent(INTERSTITIAL));
        assertEquals(List.of("shown bd-reward-9 ", "reward bd-reward-9 true reward",
                "finished bd-reward-9 closed"), sent(REWARD));
    }
}
