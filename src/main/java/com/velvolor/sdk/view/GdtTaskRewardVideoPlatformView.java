/*
 * Task-reward variant that reuses the base class's queued load, show, and Flutter notification
 * flow. It differs only in its fallback slot, taken from taskRewardCodeId, and in reporting
 * rewardType "task". The constructor is private, so instances come only from the nested Factory.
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

/**
 * 任务激励视频：复用 {@link GdtRewardVideoPlatformView} 的串行加载与服务端验证，
 * 仅在构造时从 {@link AppAdConfig#taskRewardCodeId(android.content.Context)} 取广告位，
 * 奖励回调里的 {@code rewardType} 标为 {@code task}。
 */
public final class GdtTaskRewardVideoPlatformView extends GdtRewardVideoPlatformView {

    public static final String VIEW_TYPE = "gdt_task_reward";

    private GdtTaskRewardVideoPlatformView(Activity activity,
                                          Map<String, Object> creationParams,
                                          BinaryMessenger messenger) {
        super(activity, creationParams, messenger, AppAdConfig.taskRewardCodeId(activity), "task");
    }

    /**
     * Builds the task variant from the stored Activity and parsed args; the context and viewId
     * passed to create are not used.
     */
    public static final class Factory extends PlatformViewFactory {
        private final Activity activity;
        private final BinaryMessenger messenger;

        public Factory(Activity activity, BinaryMessenger messenger) {
            super(StandardMessageCodec.INSTANCE);
            this.activity = activity;
            this.messenger = messenger;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            return new GdtTaskRewardVideoPlatformView(
                    activity, GdtCreationParams.parseCreationParams(args), messenger);
        }
    }
}
