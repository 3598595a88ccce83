/*
 * Two helpers: screen width in pixels, read from the application context's display metrics, and
 * the eCPM of the ad now shown, read from a mediation manager as a Double.
 */
package com.selrevan.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/**
 * 穿山甲 UI 相关工具
 */
public final class CsjUIUtils {

    private static final String TAG = "CsjUIUtils";

    private CsjUIUtils() {}

    public static int getScreenWidthInPx(Context context) {
        return context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Parses the trimmed eCPM string. Returns null instead of throwing when the manager, the eCPM
     * info or its string is missing, or when parsing fails (after a warning log).
     */
    public static Double readShowEcpm(MediationBaseManager manager) {
        Log.i(TAG, "readShowEcpm: " + manager);
        if (manager == null) {
            return null;
        }
        try {
            MediationAdEcpmInfo info = manager.getShowEcpm();
            Log.i(TAG, "showEcpm: " + info);
            if (info == null) {
                return null;
            }

            String ecpmStr = info.getEcpm();

            if (TextUtils.isEmpty(ecpmStr)) {
                return null;
            }

            return Double.parseDouble(ecpmStr.trim());
        } catch (Throwable t) {
            Log.w(TAG, "readShowEcpm failed", t);
            return null;
        }
    }
}
