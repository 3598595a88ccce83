/*
 * Robolectric tests that the platform views the cached Flutter engine creates follow the served
 * adType, and that feed views report their height to Dart. Each test serves a config through
 * AppDriver and launches to MainActivity after agreeing. It then creates a view through the
 * engine's PlatformViewsController, as Dart would, and idles the looper. Results are checked two
 * ways: contents flattens the view tree into text, and sent picks out the messages the app sent to
 * Dart.
 */
package com.zennerel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.internal.FlutterEngineWarmup;
import com.tornetra.miaosao.AppDriver;
import com.tornetra.stubs.adconfig.AdConfigServer;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Job 4: platform views pick the SDK of the served channel; feeds report their height. */
@RunWith(RobolectricTestRunner.class)
public class PlatformViewsTest {
    /**
     * Started by launchAndCreate or the banner test; stop checks for null because a test can fail
     * before serving.
     */
    private AdConfigServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves the config, launches to MainActivity and creates a view as Dart would. */
    private PlatformView launchAndCreate(String viewType, Map<String, Object> params, String... config)
            throws Exception {
        // The config varargs are key/value pairs, such as "adType", "1", "adBannerStatus", "0".
        server = AppDriver.serve(AppDriver.config(config));
        AppDriver.startMain(AppDriver.launchAndAgree());
        return create(viewType, params);
    }

    private static PlatformView create(String viewType, Map<String, Object> params) {
        PlatformView view = FlutterEngineCache.getInstance().get(FlutterEngineWarmup.ENGINE_ID)
                .getPlatformViewsController().createView(viewType, 1, params);
        // Gives work posted on the main looper, such as delayed stub ad loads, three seconds of
        // simulated time.
        AppDriver.idle(3_000);
        return view;
    }

    private static Map<String, Object> params(String... kv) {
        Map<String, Object> m = new HashMap<>();
        // Width is always added as a Double, the way Dart's codec sends numbers; the kv values are
        // all strings, and an odd count throws on the missing value.
        m.put("width", 360.0);
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Class names, content descriptions and texts in the view's tree. */
    private static String contents(View v) {
        // Walks the tree depth first, writing each view's simple class name, then its description
        // and text if present, each ending in ';'. For example, a LinearLayout holding a TextView
        // "Hi" gives "LinearLayout;TextView;Hi;".
        StringBuilder s = new StringBuilder(v.getClass().getSimpleName()).append(';');
        if (v.getContentDescription() != null) {
            s.append(v.getContentDescription()).append(';');
        }
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append(';');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(contents(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /**
     * Returns the argument maps of messages sent to Dart on the given channel and method, in send
     * order; the cast expects map arguments.
     */
    private static List<Map<?, ?>> sent(String channel, String method) {
        return AppDriver.dart().getSent().stream()
                .filter(s -> s.channel.equals(channel) && s.call.method.equals(method))
                .map(s -> (Map<?, ?>) s.call.arguments)
                .collect(Collectors.toList());
    }

    /** Asserts the feed showed the given ad and reported a positive height for its instance. */
    private static void assertFeedShownWithHeight(PlatformView feed, String ad) throws Exception {
        // Some feeds fetch their images on a thread of their own: run real time too.
        for (int i = 0; i < 500 && sent("com.zennerel/feed_callback", "onHeight").isEmpty(); i++) {
            // Up to 500 rounds of 20 ms simulated plus 20 ms real time, about 10 s of wall clock,
            // stopping at the first onHeight.
            AppDriver.idle(20);
            Thread.sleep(20);
        }
        // A further 100 ms lets any later height messages arrive before they are checked.
        AppDriver.idle(100);
        assertTrue(contents(feed.getView()), contents(feed.getView()).contains(ad));
        List<Map<?, ?>> heights = sent("com.zennerel/feed_callback", "onHeight");
        assertFalse(heights.isEmpty());
        // Every onHeight must carry the instanceId passed in, feed-7, and a heightDp above zero;
        // the cast requires heightDp to arrive as a Double.
        for (Map<?, ?> h : heights) {
            assertEquals("feed-7", h.get("id"));
            assertTrue(((Double) h.get("heightDp")) > 0);
        }
    }

    @Test
    public void csjChannelFeedReportsHeightAndDisabledBannerIsEmpty() throws Exception {
        // Channel 1 with adBannerStatus 0: the feed shows the CSJ ad, and the banner created
        // afterwards is expected to stay empty.
        PlatformView feed = launchAndCreate("merge_pangle_feed",
                params("codeId", "csj-free-1109", "instanceId", "feed-7"),
                "adType", "1", "adBannerStatus", "0");
        assertFeedShownWithHeight(feed, "CSJ ad csj-free-1109");

        PlatformView banner = create("pangle_banner_view", params("codeId", "csj-banner-1102"));
        // "View;" means a bare View with no children, description or text.
        assertEquals("View;", contents(banner.getView()));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void csjBannerLaysItsAdOutAtTheRenderedDpSize() throws Exception {
        // Under xhdpi the density is 2, which gives the dp-to-pixel factor checked below.
        server = AppDriver.serve(AppDriver.config("adType", "1"));
        AppDriver.startMain(AppDriver.launchAndAgree());
        PlatformView banner = FlutterEngineCache.getInstance().get(FlutterEngineWarmup.ENGINE_ID)
                .getPlatformViewsController().createView("pangle_banner_view", 1, params("codeId", "csj-banner-1102"));
        // The container height is set to 300 px before idling, so the ad is laid out inside that
        // height.
        banner.getView().getLayoutParams().height = 300;
        banner.getView().requestLayout();
        AppDriver.idle(3_000);
        ViewGroup.LayoutParams ad = ((ViewGroup) banner.getView()).getChildAt(0).getLayoutParams();
        // The stand-in renders 320x50dp; at density 2 that is 640x100 px, which fits the container.
        assertEquals(List.of(640, 100), List.of(ad.width, ad.height));
    }

    @Test
    public void gdtChannelFeedReportsHeightAndReadRewardSendsReward() throws Exception {
        PlatformView feed = launchAndCreate("merge_pangle_feed",
                params("codeId", "gdt-free-2109", "instanceId", "feed-7"), "adType", "2");
        // On channel 2 the feed tree contains a NativeExpressADView.
        assertFeedShownWithHeight(feed, "NativeExpressADView");

        // Creating this view and idling is enough to produce exactly one reward message and a
        // finished message with reason closed.
        create("gdt_read_reward", params("codeId", "gdt-reward-2104"));
        List<Map<?, ?>> rewards = sent("com.zennerel/reward_callback", "reward");
        assertEquals(1, rewards.size());
        assertEquals("gdt-reward-2104", rewards.get(0).get("slotId"));
        assertEquals(true, rewards.get(0).get("valid"));
        assertEquals("reward", ((Map<?, ?>) rewards.get(0).get("extra")).get("rewardType"));
        assertEquals("closed", sent("com.zennerel/reward_callback", "finished").get(0).get("reason"));
    }

    @Test
    public void baiduChannelFeedIsTheBaiduViewAndReportsHeight() throws Exception {
        PlatformView feed = launchAndCreate("merge_pangle_feed",
                params("codeId", "bd-free-3109", "instanceId", "feed-7"), "adType", "3");
        assertFeedShownWithHeight(feed, "Baidu ad bd-free-3109");
    }

    @Test
    public void otherChannelFeedIsTheUmengViewAndReportsHeight() throws Exception {
        // Channel 4 is outside 1–3, the same case that the config tests map to channel 0.
        PlatformView feed = launchAndCreate("merge_pangle_feed",
                params("codeId", "um-free-4109", "instanceId", "feed-7"), "adType", "4");
        assertFeedShownWithHeight(feed, "Umeng ad um-free-4109");
    }
}
