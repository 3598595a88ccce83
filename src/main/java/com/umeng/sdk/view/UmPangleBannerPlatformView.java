/*
 * Shows one Umeng native banner ad as a Flutter platform view. The slot comes from the creation
 * params (a non-empty codeId wins over slotId) or falls back to AppAdConfig.bannerCodeId. The root
 * has the fixed height from the params, or else the 640:100 banner ratio of the screen width. On
 * load the cover image is downloaded off the UI thread, then pangle_native_banner_view is filled
 * and bound to the ad on the UI thread. Exposure is recorded as a "banner" show; failures only
 * log and leave the root empty.
 */
package com.umeng.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tornetra.miaosao.R;
import com.umeng.sdk.config.UmAdSdkManager;
import com.umeng.sdk.utils.UmUtils;
import com.umeng.union.UMNativeAD;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;
import com.umeng.union.widget.UMNativeLayout;
import com.umeng.union.widget.UMVideoView;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.config.AppAdConfig;

import io.flutter.plugin.platform.PlatformView;

import java.util.Collections;
import java.util.Map;

public class UmPangleBannerPlatformView implements PlatformView {

    private static final String TAG = "UmPangleBannerPlatformView";
    private static final float WIDTH_TO_HEIGHT = 640f / 100f;

    private final Activity activity;
    private final String slotId;
    private final FrameLayout rootView;
    private UMNativeAD nativeAd;
    /**
     * Checked in the SDK callbacks and before binding, so work arriving after dispose does nothing.
     */
    private boolean disposed;

    public UmPangleBannerPlatformView(Activity activity, Map<String, Object> params) {
        this.activity = activity;
        String codeId = UmUtils.getStringParam(params, "codeId", "");
        String slot = TextUtils.isEmpty(codeId) ? UmUtils.getStringParam(params, "slotId", "") : codeId;
        this.slotId = TextUtils.isEmpty(slot) ? AppAdConfig.bannerCodeId(activity) : slot;
        int fixedH = UmUtils.logicalHeightToPx(activity, UmUtils.getHeightParam(params, "height"));
        // Without a fixed height, the height follows the 640:100 banner ratio of the screen width.
        int height = fixedH > 0 ? fixedH
                : Math.round(activity.getResources().getDisplayMetrics().widthPixels / WIDTH_TO_HEIGHT);
        rootView = new FrameLayout(activity);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        rootView.setClipChildren(true);
        UmAdSdkManager.initIfNeeded(activity);
        load();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        disposed = true;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        rootView.removeAllViews();
    }

    private void load() {
        if (TextUtils.isEmpty(slotId)) {
            Log.w(TAG, "codeId / slotId 为空,无法请求横幅广告");
            return;
        }
        UMAdConfig config = new UMAdConfig.Builder().setSlotId(slotId).build();
        UMUnionSdk.loadNativeBannerAd(config, new UMUnionApi.AdLoadListener<UMNativeAD>() {
            @Override
            public void onSuccess(UMUnionApi.AdType adType, UMNativeAD ad) {
                if (disposed) {
                    return;
                }
                nativeAd = ad;
                ad.setAdEventListener(new UMUnionApi.AdEventListener() {
                    @Override
                    public void onExposed() {
                        AdStatsRecorder.record("banner", null, slotId, null);
                    }

                    @Override
                    public void onClicked(View view) {
                        Log.d(TAG, "横幅点击 slot=" + slotId);
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.w(TAG, "横幅出错 code=" + code + " msg=" + message);
                    }
                });
                new Thread(() -> {
                    Bitmap image = ad.isVideo() ? null : UmUtils.getBitmap(ad.getImageUrl());
                    activity.runOnUiThread(() -> bind(ad, image));
                }).start();
            }

            @Override
            public void onFailure(UMUnionApi.AdType adType, String message) {
                Log.w(TAG, "横幅加载失败 slot=" + slotId + " msg=" + message);
            }
        });
    }

    private void bind(UMNativeAD ad, Bitmap image) {
        if (disposed) {
            return;
        }
        UMNativeLayout layout = (UMNativeLayout) LayoutInflater.from(activity)
                .inflate(R.layout.pangle_native_banner_view, rootView, false);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        UMVideoView videoView = layout.findViewById(R.id.video);
        ImageView imageView = layout.findViewById(R.id.image);
        if (ad.isVideo()) {
            imageView.setVisibility(View.GONE);
            ad.setVideoAutoplay(true);
            ad.bindVideoView(videoView);
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setImageBitmap(image);
        }
        rootView.removeAllViews();
        rootView.addView(layout);
        // The media area is what the user taps.
        ad.bindView(activity, layout, Collections.singletonList(layout.findViewById(R.id.media_clip)));
    }
}
