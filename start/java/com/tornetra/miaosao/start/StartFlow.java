// The app's launch as its users start it, hosted by Robolectric (the app's host here; no device):
// the launcher activity, the privacy dialog's agree button, the splash flow to MainActivity, then
// the Dart side played once through the Flutter stand-in's messenger. Run by StartApp; not a test.
package com.tornetra.miaosao.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.common.internal.FlutterEngineWarmup;
import com.tornetra.miaosao.MainActivity;
import com.tornetra.miaosao.R;
import com.zennerel.activity.SplashAdActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.DartMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartFlow {
    private static void step(String text) {
        System.out.println("[start] " + text);
    }

    /** Runs the main looper in real time until the activity starts another one, or 20 s pass. */
    public static Intent awaitNextActivity(Activity from) throws InterruptedException {
        // 1000 rounds of 20 ms real sleep plus 20 ms simulated time give about 20 s of wall clock;
        // the first started intent is returned, and null means none came.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs tasks that are already due before checking for a started activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real sleep lets work on other threads, such as the config request, progress;
            // idleFor then advances the simulated clock so delayed posts fire.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return null;
    }

    @Test
    public void launch() throws Exception {
        // Sends Robolectric's log output to stdout next to the step lines.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        step("SplashAdActivity started (launcher)");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike the test helper, this flow requires the dialog and fails without it.
        if (dialog == null) {
            throw new AssertionError("no privacy dialog shown");
        }
        dialog.findViewById(R.id.privacy_dialog_agree).performClick();
        step("privacy dialog: agree clicked");
        Intent next = awaitNextActivity(splash);
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("splash did not start MainActivity: " + next);
        }
        step("splash finished; MainActivity started with cold_start=" + next.getBooleanExtra("cold_start", false));
        // MainActivity is built from the splash's intent, because Robolectric records started
        // activities without creating them.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        FlutterEngine engine = FlutterEngineCache.getInstance().get(FlutterEngineWarmup.ENGINE_ID);
        DartMessenger dart = engine.getDartExecutor().getBinaryMessenger();
        Map<String, Object> replies = new HashMap<>();
        // Each of the six native calls is followed by an idle so its reply arrives before the next
        // call; replies keeps only the successful ones.
        for (String method : new String[] {"getAdChannel", "getAdSlotIds", "getIsBannerEnabled",
                "generateInviteCode", "getInviteCode", "getDeviceModel"}) {
            dart.callFromDart("com.zennerel/native", method, null, new MethodChannel.Result() {
                @Override public void success(Object r) { replies.put(method, r); step("native " + method + " -> " + r); }
                @Override public void error(String c, String m, Object d) { step("native " + method + " -> error " + c + ": " + m); }
                @Override public void notImplemented() { step("native " + method + " -> not implemented"); }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<?, ?> slots = (Map<?, ?>) replies.get("getAdSlotIds");
        for (String type : new String[] {"merge_pangle_feed", "pangle_banner_view"}) {
            Map<String, Object> params = new HashMap<>();
            params.put("width", 360.0);
            params.put("instanceId", type + "-1");
            // codeId comes from the getAdSlotIds reply: "feed" for merge_pangle_feed and "banner"
            // for pangle_banner_view, with an instanceId such as "merge_pangle_feed-1".
            params.put("codeId", slots.get(type.equals("merge_pangle_feed") ? "feed" : "banner"));
            Object view = engine.getPlatformViewsController().createView(type, 1, params);
            step("platform view " + type + " -> " + view.getClass().getSimpleName());
        }
        // Three simulated seconds let the views' posted loads finish before the sent messages are
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (DartMessenger.Sent sent : dart.getSent()) {
            step("app -> Dart: " + sent);
        }
    }
}
