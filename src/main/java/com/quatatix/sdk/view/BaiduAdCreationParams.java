/*
 * Reads the ad slot id and an optional fixed height from a Baidu platform view's creation params.
 */
package com.quatatix.sdk.view;

import android.app.Activity;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import java.util.Map;

/** 百度 Flutter creationParams 解析。 */
public final class BaiduAdCreationParams {

    private BaiduAdCreationParams() {
    }

    /** A non-empty String codeId, else slotId, else defaultPlaceId. */
    public static String placeId(@Nullable Map<String, Object> params, String defaultPlaceId) {
        if (params != null) {
            for (String key : new String[]{"codeId", "slotId"}) {
                Object v = params.get(key);
                if (v instanceof String && !((String) v).isEmpty()) {
                    return (String) v;
                }
            }
        }
        return defaultPlaceId;
    }

    /**
     * "height" (a number or numeric string, in logical px) converted to px; 0 when absent or not
     * positive, and at least 1 otherwise.
     */
    public static int fixedHeightPx(Activity activity, @Nullable Map<String, Object> params) {
        if (activity == null || params == null) {
            return 0;
        }
        Object v = params.get("height");
        double dp = 0;
        if (v instanceof Number) {
            dp = ((Number) v).doubleValue();
        } else if (v instanceof String) {
            try {
                dp = Double.parseDouble((String) v);
            } catch (NumberFormatException ignored) {
            }
        }
        if (dp <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) dp, activity.getResources().getDisplayMetrics())));
    }
}
