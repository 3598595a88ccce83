/*
 * Holds the one process-wide messenger that AdStatsRecorder reads when it flushes.
 */
package com.zennerel.bridge;

import io.flutter.plugin.common.BinaryMessenger;

/** 全局共享的 Messenger；附着时同时通知 {@link AdStatsRecorder}。 */
public final class FlutterGlobalMessenger {

    private static volatile BinaryMessenger messenger;

    private FlutterGlobalMessenger() {}

    public static void attach(BinaryMessenger value) {
        // Stored before the notice, so a flush posted from onMessengerAttached finds this
        // messenger; passing null clears it.
        messenger = value;
        AdStatsRecorder.onMessengerAttached(value);
    }

    public static BinaryMessenger get() {
        return messenger;
    }
}
