// Stand-in for Flutter's PlatformViewFactory. Not the Flutter engine; see README.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    private final MessageCodec<Object> codec;

    public PlatformViewFactory(MessageCodec<Object> codec) {
        this.codec = codec;
    }

    /**
     * Here the codec is only stored: PlatformViewsController.createView passes creation params to
     * create as they are, while Flutter decodes them with this codec.
     */
    public final MessageCodec<Object> getCreateArgsCodec() {
        return codec;
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
