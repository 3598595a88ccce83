// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
package com.umeng.union.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class UMVideoView extends View {
    public UMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
