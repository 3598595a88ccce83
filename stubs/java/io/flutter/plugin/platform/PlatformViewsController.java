// Stand-in for Flutter's platform-views controller: keeps factories by view type and creates a
// view by type, id and creation params as Flutter would. Not the Flutter engine; see README.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private Context context;

    public PlatformViewRegistry getRegistry() {
        return (viewTypeId, factory) -> {
            if (factories.containsKey(viewTypeId)) {
                return false;
            }
            factories.put(viewTypeId, factory);
            return true;
        };
    }

    public void attach(Context context) {
        this.context = context;
    }

    public PlatformView createView(String viewType, int viewId, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory for view type " + viewType);
        }
        return factory.create(context, viewId, creationParams);
    }
}
