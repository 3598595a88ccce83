// Stand-in for the Flutter engine's messenger. It keeps the app's handlers per channel name,
// lets a caller play the Dart side (callFromDart) and records every call the app sends to Dart,
// answering those from Dart handlers set with setDartHandler. Not the Flutter engine; see README.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartMessenger implements BinaryMessenger {
    /** A call the app sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " <- " + call;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler dart;
        synchronized (this) {
            sent.add(new Sent(channel, call));
            dart = dartHandlers.get(channel);
        }
        dispatch(dart, call, callback);
    }

    /** Sets the handler that plays Dart for calls the app sends on this channel. */
    public synchronized void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Calls a method on an app channel as Dart would. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        dispatch(handler, new MethodCall(method, arguments), result);
    }

    public synchronized List<Sent> getSent() {
        return new ArrayList<>(sent);
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call,
                                 MethodChannel.Result result) {
        if (handler == null) {
            if (result != null) {
                result.notImplemented();
            }
            return;
        }
        MethodChannel.Result target = result != null ? result : new MethodChannel.Result() {
            @Override public void success(Object r) {}
            @Override public void error(String c, String m, Object d) {}
            @Override public void notImplemented() {}
        };
        try {
            handler.onMethodCall(call, target);
        } catch (RuntimeException e) {
            target.error("error", e.getMessage(), null);
        }
    }
}
