/*
 * Registers the com.zennerel/apk_patch channel, whose applyPatch method builds a new APK from the
 * installed APK plus a patch file. HDiffPatchHelper does the work off the main thread, and the
 * boolean outcome is posted back to the main thread as the reply.
 */
package com.common.internal.patch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HDiffPatch 原生合成通道。
 * <p>
 * 说明：本通道仅负责调用 HDiffPatch 算法生成新 APK。
 */
public final class ApkPatchChannel {

    private static final String CHANNEL_NAME = "com.zennerel/apk_patch";
    /**
     * One worker thread is shared by all calls, so two applyPatch requests run one after the
     * other, never in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ApkPatchChannel() {
    }

    /**
     * 注册 MethodChannel 并处理 Dart -> Native 调用。
     *
     * @param flutterEngine Flutter 引擎实例
     * @param context       上下文，用于获取当前安装包路径
     */
    public static void register(FlutterEngine flutterEngine, Context context) {
        MethodChannel channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                CHANNEL_NAME
        );
        channel.setMethodCallHandler((call, result) -> {
            if (!"applyPatch".equals(call.method)) {
                result.notImplemented();
                return;
            }
            final String patchPath = call.argument("patchPath");
            final String outputPath = call.argument("outputPath");
            // 获取当前 APK 的安装包完整路径，作为 HDiffPatch 的旧包输入。
            final String oldApkPath = context.getPackageCodePath();
            // Only nulls are rejected here; an empty path passes and then fails the existence
            // checks in HDiffPatchHelper.
            if (patchPath == null || outputPath == null) {
                result.error("invalid-args", "patchPath/outputPath 不能为空", null);
                return;
            }
            // HDiffPatch 为重 IO 操作，放到单线程池执行，再回到主线程返回 Dart。
            EXECUTOR.execute(() -> {
                boolean success = HDiffPatchHelper.applyPatch(oldApkPath, patchPath, outputPath);
                // Flutter requires Result replies on the platform thread, which is why the reply
                // is posted back to the main looper.
                MAIN_HANDLER.post(() -> result.success(success));
            });
        });
    }
}
