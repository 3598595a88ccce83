package com.tornetra.miaosao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.common.internal.FlutterEngineWarmup;
import com.quatatix.sdk.config.BaiduAdSdkManager;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.tornetra.miaosao.start.StartFlow;
import com.tornetra.stubs.adconfig.AdConfigServer;
import com.umeng.sdk.config.UmAdSdkManager;
import com.velvolor.sdk.config.GdtAdSdkManager;
import com.zennerel.activity.SplashAdActivity;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.DartMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Drives the app as its users and Dart do: serve a config, launch, agree, call channels. */
public final class AppDriver {
    public static final String NATIVE = "com.zennerel/native";

    private AppDriver() {}

    /** Serves the given config data object and points the app's config-URL setting at it. */
    public static AdConfigServer serve(String dataJson) throws Exception {
        Path file = Files.createTempFile("adconfig", ".json");
        Files.write(file, dataJson.getBytes(StandardCharsets.UTF_8));
        AdConfigServer server = AdConfigServer.start(0, file);
        System.setProperty("miaosao.adconfig.url", server.baseUrl());
        return server;
    }

    /** The example config with the given fields replaced, e.g. ("adType", "3"). */
    public static String config(String... keyValues) throws Exception {
        String json = new String(Files.readAllBytes(Path.of("stubs/adconfig/config-channel1.json")),
                StandardCharsets.UTF_8);
        for (int i = 0; i < keyValues.length; i += 2) {
            json = json.replaceFirst("\"" + keyValues[i] + "\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)",
                    "\"" + keyValues[i] + "\":" + keyValues[i + 1]);
        }
        return json;
    }

    /**
     * Robolectric gives each test a fresh install but keeps the app's statics: clears the ones a
     * new process would not have (the cached engine, the once-per-process flags of the database
     * helper and the SDK managers).
     */
    public static void freshProcess() throws Exception {
        FlutterEngineCache.getInstance().clear();
        for (Class<?> c : new Class<?>[] {Class.forName("com.zennerel.config.AdConfigDbHelper"),
                CsjAdSdkManager.class, GdtAdSdkManager.class, BaiduAdSdkManager.class, UmAdSdkManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == boolean.class) {
                    f.setAccessible(true);
                    f.setBoolean(null, false);
                }
            }
        }
    }

    /** Launches the splash, clicks agree and returns the intent it starts next (null if none). */
    public static Intent launchAndAgree() throws Exception {
        freshProcess();
        SplashAdActivity splash = Robolectric.buildActivity(SplashAdActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.privacy_dialog_agree).performClick();
        return StartFlow.awaitNextActivity(splash);
    }

    public static MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static DartMessenger dart() {
        return FlutterEngineCache.getInstance().get(FlutterEngineWarmup.ENGINE_ID)
                .getDartExecutor().getBinaryMessenger();
    }

    /** Runs the main looper for the given simulated time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A Dart call's reply: "success", "error" or "notImplemented", with its value. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public Thread thread;

        @Override public void success(Object r) { kind = "success"; value = r; thread = Thread.currentThread(); }
        @Override public void error(String c, String m, Object d) { kind = "error"; value = c; }
        @Override public void notImplemented() { kind = "notImplemented"; }
    }

    /** Calls a method as Dart would and waits (main looper and real time) for the reply. */
    public static Reply call(String channel, String method, Object args) throws Exception {
        Reply reply = new Reply();
        dart().callFromDart(channel, method, args, reply);
        for (int i = 0; i < 250 && reply.kind == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply.kind == null) {
                Thread.sleep(20);
            }
        }
        return reply;
    }
}
