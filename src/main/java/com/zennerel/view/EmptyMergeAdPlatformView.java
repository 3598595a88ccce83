/*
 * Placeholder platform view for a disabled or unsupported ad: a plain View of zero height.
 */
package com.zennerel.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.platform.PlatformView;

/**
 * 空广告视图：高度为 0，不加载任何广告。
 */
public final class EmptyMergeAdPlatformView implements PlatformView {

    private final View view;

    public EmptyMergeAdPlatformView(Context context) {
        view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
    }
}
