/*
 * Builds banner platform views from Flutter creation arguments decoded with StandardMessageCodec.
 * It reads codeId as a string; expressWidthDp, expressHeightDp and height are read as floats, with
 * height passed on as the requested slot height. Arguments that are not a map give a view with an
 * empty code id and every size at 0.
 */
package com.selrevan.sdk.view;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class CsjPangleBannerPlatformViewFactory extends PlatformViewFactory {

    public CsjPangleBannerPlatformViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        if (!(args instanceof Map)) {
            return new CsjPangleBannerPlatformView(context, "", 0f, 0f, 0f);
        }
        Map<String, Object> params = (Map<String, Object>) args;
        // Any non-null codeId is converted with toString, so the number 12345 becomes "12345".
        Object codeIdObj = params.get("codeId");
        final String codeId;
        if (codeIdObj != null) {
            String codeIdText = codeIdObj.toString();
            codeId = codeIdText.isEmpty() ? "" : codeIdText;
        } else {
            codeId = "";
        }
        float expressWidthDp = readFloat(params.get("expressWidthDp"));
        float expressHeightDp = readFloat(params.get("expressHeightDp"));
        float slotHeightDp = readFloat(params.get("height"));
        return new CsjPangleBannerPlatformView(
                context, codeId, expressWidthDp, expressHeightDp, slotHeightDp);
    }
    
    /**
     * Accepts Float, Double or Integer values, or text that parses as a float; null or unparsable
     * input gives 0, which the view treats as "not given". For example "50.5" gives 50.5 and "abc"
     * gives 0.
     */
    private static float readFloat(Object value) {
        if (value == null) {
            return 0f;
        }
        if (value instanceof Float) {
            return (Float) value;
        }
        if (value instanceof Double) {
            return ((Double) value).floatValue();
        }
        if (value instanceof Integer) {
            return ((Integer) value).floatValue();
        }
        try {
            return Float.parseFloat(value.toString());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
