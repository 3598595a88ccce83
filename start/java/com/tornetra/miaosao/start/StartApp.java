// The start command (see README): serves the given ad config from the stand-in server in stubs/,
// points the app's config-URL setting at it, then launches the app under Robolectric (StartFlow).
package com.tornetra.miaosao.start;

import com.tornetra.stubs.adconfig.AdConfigServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

public final class StartApp {
    private StartApp() {}

    public static void main(String[] args) throws Exception {
        String config = args.length > 0 ? args[0] : "stubs/adconfig/config-channel1.json";
        AdConfigServer server = AdConfigServer.start(0, Paths.get(config));
        System.setProperty("miaosao.adconfig.url", server.baseUrl());
        System.out.println("[start] ad-config server at " + server.baseUrl() + " serving " + config);
        Result result;
        try {
            result = new JUnitCore().run(StartFlow.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println("[start] FAILED: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        System.out.println(result.wasSuccessful() ? "[start] reached MainActivity" : "[start] flow did not reach MainActivity");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
