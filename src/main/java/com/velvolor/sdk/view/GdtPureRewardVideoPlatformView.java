/*
 * Reward video platform view that fixes its slot id from AppAdConfig.pureRewardCodeId and passes
 * the tag "adFree" to the parent constructor. Its nested Factory keeps the Activity and messenger
 * it was built with and gives each new view those plus the parsed creation arguments.
 */
package com.velvolor.sdk.view;

import android.app.Activity;
import android.content.Context;

import com.zennerel.config.AppAdConfig;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public final class GdtPureRewardVideoPlatformView extends GdtRewardVideoPlatformView {
    public static final String VIEW_TYPE = "gdt_pure_reward";

    /**
     * Private, so instances come only from Factory.
     */
    private GdtPureRewardVideoPlatformView(
            Activity activity,
            Map<String, Object> creationParams,
            BinaryMessenger messenger
    ) {
        super(activity, creationParams, messenger,
                AppAdConfig.pureRewardCodeId(activity), "adFree");
    }

    public static final class Factory extends PlatformViewFactory {
        private final BinaryMessenger messenger;
        private final Activity activity;

        public Factory(Activity activity, BinaryMessenger messenger) {
            super(StandardMessageCodec.INSTANCE);
            this.activity = activity;
            this.messenger = messenger;
        }

        @Override
        public PlatformView create(Context context, int id, Object args) {
            return new GdtPureRewardVideoPlatformView(
                    activity, GdtCreationParams.parseCreationParams(args), messenger);
        }
    }
}
