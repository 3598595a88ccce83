// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
// A self-rendered placeholder ad with no image, icon or video: bindView lays the coloured
// placeholder under the app's layout, makes the click views report clicks and reports exposure.
package com.umeng.union;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;
import com.umeng.union.widget.UMNativeLayout;
import com.umeng.union.widget.UMVideoView;

import java.util.List;

public class UMNativeAD extends StubAd {
    UMNativeAD(UMUnionApi.AdType type, String slotId) {
        super(type, slotId);
    }

    public String getTitle() {
        return "Umeng ad " + slotId;
    }

    public String getContent() {
        return requestId;
    }

    public String getImageUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public boolean isVideo() {
        return false;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public UMUnionApi.VideoPlayer getVideoPlayer() {
        return null;
    }

    public void setVideoListener(UMUnionApi.VideoListener listener) {
    }

    public void setVideoAutoplay(boolean autoplay) {
    }

    public void bindVideoView(UMVideoView videoView) {
    }

    public void bindView(Context context, UMNativeLayout layout, List<View> clickViews) {
        layout.addView(placeholder(context), 0, new ViewGroup.LayoutParams(-1, -1));
        for (View v : clickViews) {
            v.setOnClickListener(this::clicked);
        }
        MAIN.post(() -> {
            if (eventListener != null) {
                eventListener.onExposed();
            }
        });
    }
}
