/*
 * Helpers for the Umeng platform views: reading creation params, turning a logical height into
 * pixels and downloading an image as a Bitmap.
 */
package com.umeng.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class UmUtils {

    private static final String TAG = "UmUtils";

    private UmUtils() {}

    /** A null map or a missing / null value gives def; any other value is turned into a string. */
    public static String getStringParam(Map<String, Object> params, String key, String def) {
        Object v = params == null ? null : params.get(key);
        return v == null ? def : String.valueOf(v);
    }

    /** Whole logical pixels of a numeric value, any fraction dropped; anything else gives 0. */
    public static int getHeightParam(Map<String, Object> params, String key) {
        Object v = params == null ? null : params.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** Zero or less stays 0, meaning no fixed height; otherwise scaled by density and rounded. */
    public static int logicalHeightToPx(Activity activity, int height) {
        if (height <= 0) {
            return 0;
        }
        return Math.round(height * activity.getResources().getDisplayMetrics().density);
    }

    /** Blocking download; call off the UI thread. Null for an empty url or any failure. */
    public static Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "getBitmap failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
