// Stand-in for Flutter's PlatformViewRegistry. Not the Flutter engine; see README.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
