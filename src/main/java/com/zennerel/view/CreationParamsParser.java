/*
 * Normalizes the untyped creation arguments of a platform view into a String-keyed map.
 */
package com.zennerel.view;

import java.util.HashMap;
import java.util.Map;

/** Flutter creationParams 解析。 */
public final class CreationParamsParser {

    private CreationParamsParser() {
    }

    /**
     * Never null: a non-Map argument gives an empty map, and entries with non-String keys are
     * dropped.
     */
    public static Map<String, Object> parse(Object args) {
        Map<String, Object> result = new HashMap<>();
        if (args instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) args).entrySet()) {
                if (e.getKey() instanceof String) {
                    result.put((String) e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }
}
