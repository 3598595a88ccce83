/*
 * Extracts a request-style id from channel-specific extras by trying a fixed list of keys in order
 * and returning the first usable value, or null when none qualifies.
 */
package com.zennerel.bridge;

import java.util.Map;

/**
 * 从各渠道透传的扩展参数里尽量解析底层 request id（与 CSJ request_id、GDT transId 等对齐）。
 */
public final class AdStatsIds {

    private AdStatsIds() {}

    public static String fromCsjMediaExtra(Map<String, Object> extra) {
        return firstString(extra,
                "request_id",
                "requestId",
                "creative_id",
                "cid");
    }

    public static String fromGdtExtra(Map<String, Object> extra) {
        return firstString(extra,
                "request_id",
                "requestId",
                "req_id",
                "transId",
                "trans_id");
    }

    /**
     * Baidu ad objects are read by reflection through getAdDataForKey, trying uniqueId before
     * request_id; any reflection or invocation failure yields null for that key.
     */
    public static String fromBaiduAdDataForKey(Object adData) {
        if (null == adData) {
            return null;
        }
        String uniqueId = invokeAdDataForKey(adData, "uniqueId");
        if (null != uniqueId) {
            return uniqueId;
        }
        return invokeAdDataForKey(adData, "request_id");
    }

    private static String invokeAdDataForKey(Object target, String key) {
        try {
            java.lang.reflect.Method method = target.getClass().getMethod("getAdDataForKey", String.class);
            return asNonEmptyString(method.invoke(target, key));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Earlier keys win; a key whose value is missing or blank is passed over for the next one.
     */
    private static String firstString(Map<String, Object> map, String... keys) {
        if (null == map || map.isEmpty() || null == keys) {
            return null;
        }
        for (String key : keys) {
            if (null == key) {
                continue;
            }
            String value = asNonEmptyString(map.get(key));
            if (null != value) {
                return value;
            }
        }
        return null;
    }

    private static String asNonEmptyString(Object value) {
        if (null == value) {
            return null;
        }
        String text = String.valueOf(value).trim();
        // Values are trimmed and the text null in any case is rejected, so "NULL" and "  " both
        // count as absent.
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }
        return text;
    }
}
