// Stand-in for Flutter's PlatformView. Not the Flutter engine; see README.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
