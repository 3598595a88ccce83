// Stand-in for Flutter's MessageCodec marker. Not the Flutter engine; see README.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
