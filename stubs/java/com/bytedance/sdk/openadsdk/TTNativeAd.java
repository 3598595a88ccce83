// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
// A self-rendered placeholder ad: a large-image ad with no image to fetch, titled after its slot.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TTNativeAd extends StubAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    TTNativeAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public String getTitle() {
        return "CSJ ad " + slot.getCodeID();
    }

    public String getDescription() {
        return requestId;
    }

    public int getImageMode() {
        return 3;
    }

    public TTImage getIcon() {
        return null;
    }

    public TTImage getVideoCoverImage() {
        return null;
    }

    public List<TTImage> getImageList() {
        return new ArrayList<>();
    }

    public int getAdViewWidth() {
        return 0;
    }

    public int getAdViewHeight() {
        return 0;
    }

    public Bitmap getAdLogo() {
        return null;
    }

    public ComplianceInfo getComplianceInfo() {
        return null;
    }

    public void setActivityForDownloadApp(android.app.Activity activity) {
    }

    public void registerViewForInteraction(ViewGroup container, List<View> views, List<View> clickViews,
                                           AdInteractionListener listener) {
        registerViewForInteraction(container, views, clickViews, null, listener);
    }

    /**
     * The show is posted at once and clicks reach only onAdClicked, never onAdCreativeClick, while
     * the CSJ SDK reports the show when the container is actually on screen.
     */
    public void registerViewForInteraction(ViewGroup container, List<View> views, List<View> clickViews,
                                           View videoView, AdInteractionListener listener) {
        for (View v : clickViews) {
            if (v != null) {
                v.setOnClickListener(clicked -> listener.onAdClicked(clicked, this));
            }
        }
        main.post(() -> listener.onAdShow(this));
    }

    public void destroy() {
    }
}
