/*
 * Registers the com.zennerel/apk_open channel, whose open method takes a localPath and tries to
 * launch the system installer for that file. openApk returns false without installing when the
 * file is missing. On Android 8.0 and later it also returns false when the app may not yet install
 * packages, after first opening the unknown-sources settings page. The reply to Dart is that
 * boolean, or an error for an empty path or when no activity handles the intent.
 */
package com.common.internal.patch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * APK 原生安装通道。
 * <p>
 * Android 8.0+ 需要“安装未知应用”权限 + FileProvider，此处集中处理权限检查与 Intent。
 */
public final class ApkOpenChannel {

    private static final String TAG = "ApkOpenChannel";
    private static final String CHANNEL_NAME = "com.zennerel/apk_open";
    /**
     * This request code is passed with the settings screen so that the host's onActivityResult can
     * tell that result apart.
     */
    public static final int INSTALL_REQ_CODE = 45561;

    private ApkOpenChannel() {
    }

    public static void register(FlutterEngine flutterEngine, Activity host) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME)
                .setMethodCallHandler((call, result) -> {
                    if (!"open".equals(call.method)) {
                        result.notImplemented();
                        return;
                    }
                    String path = call.argument("localPath");
                    // Null and empty paths are rejected before any file access.
                    if (path == null || path.isEmpty()) {
                        result.error("invalid-args", "localPath 不能为空", null);
                        return;
                    }
                    try {
                        boolean started = openApk(host, path);
                        result.success(started);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "open: ActivityNotFoundException", e);
                        result.error("activity-not-found", e.getMessage(), null);
                    }
                });
    }

    private static boolean openApk(Activity host, String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.e(TAG, "APK 不存在: " + path);
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!host.getPackageManager().canRequestPackageInstalls()) {
                Uri pkgUri = Uri.parse("package:" + host.getPackageName());
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri);
                // The method returns false right after opening settings, so Dart must call open
                // again once permission is granted.
                host.startActivityForResult(settings, INSTALL_REQ_CODE);
                return false;
            }
        }
        // This must match a FileProvider authority declared for the app; for example, package
        // com.a.b gives com.a.b.apkinstall.provider. getUriForFile also needs the file's directory
        // to be covered by that provider's paths.
        String authority = host.getPackageName() + ".apkinstall.provider";
        Uri contentUri = FileProvider.getUriForFile(host, authority, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the installer read access to the content URI, which it could not otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        host.startActivity(intent);
        return true;
    }
}
