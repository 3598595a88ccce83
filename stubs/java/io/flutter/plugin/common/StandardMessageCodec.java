// Stand-in for Flutter's StandardMessageCodec: creation params pass through as Java objects.
// Not the Flutter engine; see README.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
