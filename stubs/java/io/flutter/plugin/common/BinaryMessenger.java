// Stand-in for the Flutter engine's BinaryMessenger: routes method calls between the app and
// the Dart side by channel name. Not the Flutter engine; see README.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
