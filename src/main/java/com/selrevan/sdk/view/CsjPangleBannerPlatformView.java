/*
 * Flutter platform view that loads one banner express ad into a FrameLayout filling its parent
 * and, once the ad renders, places the ad view centered in it, scaled down to fit when it is too
 * big. The load runs inside container.post so that the container may already have a measured size.
 * The slot size is Flutter's template size when both of its dimensions are positive; otherwise it
 * is the container or screen width with a height taken from the requested height, the measured
 * height or 75dp. Load errors, empty results and render failures all swap in an empty TextView.
 * When the ad shows, its eCPM and ids go to AdStatsRecorder; dispose destroys the held ad and
 * clears the container.
 */
package com.selrevan.sdk.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.selrevan.sdk.utils.CsjUIUtils;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.AdStatsRecorder;

import io.flutter.plugin.platform.PlatformView;

import java.util.List;

public class CsjPangleBannerPlatformView implements PlatformView {

    private final Context context;
    private final FrameLayout container;
    /**
     * Last ad passed to showBannerView; dispose destroys it and sets it to null.
     */
    private TTNativeExpressAd currentAd;
    /** Set by dispose; an ad delivered afterwards is destroyed instead of shown. */
    private boolean disposed;

    private final String codeId;
    private final float expressWidthDp;
    private final float expressHeightDp;
    private final float requestedSlotHeightDp;

    CsjPangleBannerPlatformView(
            Context context,
            String codeId,
            float expressWidthDp,
            float expressHeightDp,
            float requestedSlotHeightDp) {
        this.context = context;
        this.codeId = codeId;
        this.expressWidthDp = expressWidthDp;
        this.expressHeightDp = expressHeightDp;
        // Zero or negative heights become 0, which the fallback sizing treats as "not given".
        this.requestedSlotHeightDp = requestedSlotHeightDp > 0 ? requestedSlotHeightDp : 0f;

        this.container = new FrameLayout(context);
        // 容器铺满父视图，不使用 WRAP_CONTENT
        this.container.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.container.setPadding(0, 0, 0, 0);
        // Clipping keeps an oversized rendered ad from drawing outside the container.
        this.container.setClipChildren(true);
        this.container.setClipToPadding(true);
        loadBanner();
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        disposed = true;
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        container.removeAllViews();
    }

    private void loadBanner() {
        container.post(
                () -> {
                    final float density = context.getResources().getDisplayMetrics().density;
                    final AdSlot slot;

                    // 有模板尺寸时按 Flutter 传入的模板尺寸加载
                    if (expressWidthDp > 0 && expressHeightDp > 0) {
                        // The accepted image size is the template size converted to pixels, while
                        // the express size stays in dp.
                        int picWpx = Math.round(expressWidthDp * density);
                        int picHpx = Math.round(expressHeightDp * density);
                        slot =
                                new AdSlot.Builder()
                                        .setCodeId(codeId)
                                        .setImageAcceptedSize(picWpx, picHpx)
                                        .setExpressViewAcceptedSize(expressWidthDp, expressHeightDp)
                                        .build();
                    } else {
                        // 回退：按实测宽/高（未实测时取屏宽、默认高）
                        final int containerW;
                        // Before layout the width is 0, so the screen width in pixels is used
                        // instead.
                        if (container.getWidth() > 0) {
                            containerW = container.getWidth();
                        } else {
                            containerW = CsjUIUtils.getScreenWidthInPx(context);
                        }
                        float widthDp = containerW / density;
                        float slotHeightDp;
                        // Height priority: requested height, then measured container height, then
                        // 75dp.
                        if (requestedSlotHeightDp > 0) {
                            slotHeightDp = requestedSlotHeightDp;
                        } else if (container.getHeight() > 0) {
                            slotHeightDp = container.getHeight() / density;
                        } else {
                            slotHeightDp = 75f;
                        }
                        // Math.max keeps the pixel height at least 1 even for a tiny dp height.
                        int slotHeightPx = Math.max(1, Math.round(slotHeightDp * density));
                        slot =
                                new AdSlot.Builder()
                                        .setCodeId(codeId)
                                        .setImageAcceptedSize(containerW, slotHeightPx)
                                        .setExpressViewAcceptedSize(widthDp, slotHeightDp)
                                        .build();
                    }
                    // Only the first ad in the list is used; an empty or null list shows the
                    // placeholder.
                    TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(
                            slot,
                            new TTAdNative.NativeExpressAdListener() {
                                @Override
                                public void onError(int code, String message) {
                                    showPlaceholder();
                                }

                                @Override
                                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                                    if (ads == null || ads.isEmpty()) {
                                        showPlaceholder();
                                        return;
                                    }
                                    showBannerView(ads.get(0));
                                }
                            });
                });
    }

    private void showBannerView(TTNativeExpressAd ad) {
        if (disposed) {
            ad.destroy();
            return;
        }
        currentAd = ad;
        ad.setExpressInteractionListener(
                new TTNativeExpressAd.ExpressAdInteractionListener() {
                    // Records a "banner" show with the eCPM (null if it can't be read), the code
                    // id and ids taken from the ad's media extra info.
                    @Override
                    public void onAdShow(View view, int type) {              AdStatsRecorder.record("banner",
                            CsjUIUtils.readShowEcpm(ad.getMediationManager()), codeId, AdStatsIds.fromCsjMediaExtra(ad.getMediaExtraInfo()));
                    }

                    @Override
                    public void onAdClicked(View view, int type) {}

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        showPlaceholder();
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // When the callback gives no view, the ad's own express view is used; if
                        // that is also null, the placeholder is shown.
                        if (view == null) {
                            view = ad.getExpressAdView();
                        }
                        if (view == null) {
                            showPlaceholder();
                            return;
                        }
                        final View finalView = view;

                        // Layout changes are posted to the container so they run on the UI thread
                        // after any pending layout.
                        container.post(
                                () -> {
                                    container.removeAllViews();
                                    finalView.setPadding(0, 0, 0, 0);
                                    // 使用 FrameLayout.LayoutParams 以使用 android:layout_gravity (使子视图在容器中居中)
                                    int containerW = container.getWidth();
                                    int containerH = container.getHeight();
                                    // Rendered sizes come in dp; they are converted to pixels and
                                    // rounded up before the comparison with the container's pixel
                                    // size.
                                    float density = context.getResources().getDisplayMetrics().density;
                                    int renderW = width > 0 ? (int) Math.ceil(width * density) : 0;
                                    int renderH = height > 0 ? (int) Math.ceil(height * density) : 0;
                                    FrameLayout.LayoutParams layoutParams;
                                    // 渲染尺寸超出容器时按比例缩小（contain）并居中
                                    if (containerW > 0
                                            && containerH > 0
                                            && renderW > 0
                                            && renderH > 0
                                            && (renderW > containerW || renderH > containerH)) {
                                        // Contain-fit: the render is scaled by the smaller of the
                                        // width and height ratios, keeping its aspect ratio, and
                                        // centered.
                                        float fit = Math.min(
                                                (float) containerW / (float) renderW,
                                                (float) containerH / (float) renderH);
                                        int displayW = Math.max(1, Math.round(renderW * fit));
                                        int displayH = Math.max(1, Math.round(renderH * fit));
                                        layoutParams =
                                                new FrameLayout.LayoutParams(
                                                        displayW,
                                                        displayH,
                                                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    } else if (renderW > 0 && renderH > 0
                                            && containerW > 0 && containerH > 0) {
                                        // The render fits inside the container, so it keeps its
                                        // own size and is centered.
                                        layoutParams =
                                                new FrameLayout.LayoutParams(renderW, renderH,
                                                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    } else {
                                        // When any size is unknown, the ad view fills the
                                        // container from the top-start corner.
                                        layoutParams =
                                                new FrameLayout.LayoutParams(
                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                        Gravity.TOP | Gravity.START);
                                    }
                                    container.addView(finalView, layoutParams);
                                });
                    }
                });
        // Rendering leads to onRenderSuccess or onRenderFail in the listener set above.
        ad.render();
    }

    private void showPlaceholder() {
        // Replaces whatever the container shows with an empty, unpadded TextView; currentAd is not
        // destroyed here.
        container.post(
                () -> {
                    container.removeAllViews();
                    TextView tv = new TextView(context);
                    tv.setText("");
                    tv.setPadding(0, 0, 0, 0);
                    container.addView(tv);
                });
    }
}
