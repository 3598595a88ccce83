/*
 * Turns the untyped creation arguments a platform view receives into a String-keyed map and reads
 * the ad slot id and an optional fixed height from it. Each reader copes with missing or wrongly
 * typed values by falling back to an empty string, zero or the caller's default.
 */
package com.velvolor.sdk.view;

import android.app.Activity;
import android.util.TypedValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** 优量汇 Flutter creationParams 解析（无 Flutter 依赖）。 */
public final class GdtCreationParams {
    private GdtCreationParams() {}

    /**
     * A non-Map argument yields an immutable empty map; entries with non-String keys are dropped
     * and values are kept as given.
     */
    public static Map<String, Object> parseCreationParams(Object args) {
        if (!(args instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<?, ?> raw = (Map<?, ?>) args;
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (entry.getKey() instanceof String) {
                result.put((String) entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * codeId wins over slotId; a missing, empty or non-String value (for example a numeric codeId)
     * moves on to the next source, ending with fallbackPosId, which may itself be null or empty.
     */
    public static String posId(Map<String, Object> params, String fallbackPosId) {
        if (params != null) {
            String codeId = stringValue(params.get("codeId"));
            if (!codeId.isEmpty()) {
                return codeId;
            }
            String slotId = stringValue(params.get("slotId"));
            if (!slotId.isEmpty()) {
                return slotId;
            }
        }
        return fallbackPosId;
    }

    /**
     * Returns 0 for no fixed height. The dp height is converted to pixels and rounded; max lifts a
     * result that rounds to 0 up to 1, so a positive request never reads as none.
     */
    public static int fixedHeightPx(Activity activity, Map<String, Object> creationParams) {
        if (activity == null || creationParams == null) {
            return 0;
        }
        double heightDp = heightDp(creationParams, "height");
        if (heightDp <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (float) heightDp,
                activity.getResources().getDisplayMetrics()
        )));
    }

    /**
     * Accepts numbers or numeric strings such as "120.5"; anything else, including unparsable
     * text, reads as 0.
     */
    private static double heightDp(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static String stringValue(Object value) {
        return value instanceof String ? (String) value : "";
    }
}
