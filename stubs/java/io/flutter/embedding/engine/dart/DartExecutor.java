// Stand-in for Flutter's DartExecutor: owns the messenger; no Dart code runs. Not the Flutter
// engine; see README.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.DartMessenger;

public class DartExecutor {
    public static class DartEntrypoint {
        public final String name;

        DartEntrypoint(String name) {
            this.name = name;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    private final DartMessenger messenger = new DartMessenger();
    private DartEntrypoint entrypoint;

    public DartMessenger getBinaryMessenger() {
        return messenger;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }
}
