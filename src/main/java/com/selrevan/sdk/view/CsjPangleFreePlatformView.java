/*
 * Hosts a single native feed ad inside a Flutter platform view and reports its content height back
 * to the Dart side. The constructor reads the code id, the autoplay flag and an optional height
 * from the creation args. It then shows a centered spinner and waits for the SDK readiness
 * callback before it posts the load. A loaded ad goes to express (template) rendering when its
 * mediation manager says so. Otherwise it goes to self-render, which fetches the cover and icon
 * bitmaps on one background thread and then inflates a layout on the UI thread. Every failure path
 * hides the spinner and reports the view gone, each successful render reports the measured height,
 * and most callbacks check the disposed flag first so late work is dropped.
 */
package com.selrevan.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.selrevan.sdk.config.CsjAdSdkManager;
import com.selrevan.sdk.utils.CsjUIUtils;
import com.tornetra.miaosao.R;
import com.zennerel.bridge.AdStatsIds;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.bridge.FeedHeightReporter;
import com.zennerel.view.AdViewMeasurer;
import com.umeng.sdk.utils.UmUtils;
import com.umeng.union.widget.UMNativeLayout;
import com.umeng.union.widget.UMVideoView;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 穿山甲信息流 PlatformView：模板渲染 / 自渲染，并回传内容高度。
 */
public class CsjPangleFreePlatformView implements PlatformView {

    /**
     * Keys read from the creation args map; codeId wins, and slotId is used only when codeId is
     * empty.
     */
    public static final String PARAM_CODE_ID = "codeId";
    public static final String PARAM_SLOT_ID = "slotId";
    public static final String PARAM_HEIGHT = "height";
    /**
     * Only a Boolean false under this key turns autoplay off; absence, null or a non-Boolean value
     * keeps it on.
     */
    public static final String PARAM_VIDEO_AUTOPLAY = "videoAutoplay";

    private static final String TAG = "CsjPangleFreePlatformView";

    private final Activity activity;
    private final FrameLayout rootView;
    private final ProgressBar loadingView;
    /**
     * A single thread, so the cover and icon downloads for this view run one after another;
     * dispose calls shutdownNow on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String codeId;
    /** 默认自动播放，除非显式 false。 */
    private final boolean videoAutoplay;
    /** 传入的固定高度（px）；大于 0 时拉伸填满容器。 */
    private final int fixedContainerHeightPx;
    /** 用于回传高度的实例 id。 */
    private final String instanceId;

    /**
     * The ad currently owned by this view; destroyPreviousAd destroys it before a new one is
     * stored, and dispose destroys it too.
     */
    @Nullable
    private TTFeedAd feedAd;
    /**
     * Set in dispose and never cleared; SDK callbacks, posted UI tasks and the bitmap task read it
     * to skip work after teardown.
     */
    private boolean disposed;

    public CsjPangleFreePlatformView(@NonNull Activity activity, @Nullable Map<String, Object> args) {
        this.activity = activity;
        String primary = UmUtils.getStringParam(args, PARAM_CODE_ID, "");
        String legacySlot = UmUtils.getStringParam(args, PARAM_SLOT_ID, "");
        // An empty codeId falls back to slotId; if both are empty the id stays empty and
        // enqueueLoadFeed reports the view gone without a request.
        this.codeId = TextUtils.isEmpty(primary) ? legacySlot : primary;
        Object autoplay = args != null ? args.get(PARAM_VIDEO_AUTOPLAY) : null;
        // 仅当显式传 false 时关闭自动播放
        this.videoAutoplay = !(autoplay instanceof Boolean) || ((Boolean) autoplay);
        // Dart 侧传逻辑高度，换算为 px；零值时容器随 WRAP_CONTENT 自适应。
        int logicalHeight = UmUtils.getHeightParam(args, PARAM_HEIGHT);
        // A result of 0 or less leaves the container on WRAP_CONTENT below; a positive value fixes
        // the root height.
        this.fixedContainerHeightPx = UmUtils.logicalHeightToPx(activity, logicalHeight);
        // Id under which every height and gone event from this view is reported.
        this.instanceId = FeedHeightReporter.readInstanceId(args);

        rootView = new FrameLayout(activity);
        // A fixed height makes the root exactly that tall, and attachSelfRenderView then stretches
        // its layout with MATCH_PARENT; otherwise the root wraps its child.
        int h = fixedContainerHeightPx > 0 ? fixedContainerHeightPx : ViewGroup.LayoutParams.WRAP_CONTENT;
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        rootView.setPadding(0, 0, 0, 0);
        // Clipping keeps children drawing within the root's bounds, which matters when a fixed
        // height is smaller than the ad content.
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);

        loadingView = new ProgressBar(activity);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER;
        // The spinner is the root's first child; both render paths call removeAllViews, so the
        // later GONE calls act on an already detached spinner.
        rootView.addView(loadingView, loadingParams);
        loadingView.setVisibility(View.VISIBLE);

        // onReady posts onto the root's message queue so loading starts on the UI thread; onFailed
        // switches to the UI thread itself before touching views.
        CsjAdSdkManager.ensureReady(activity, new CsjAdSdkManager.ReadyCallback() {
            @Override
            public void onReady() {
                if (!disposed) {
                    rootView.post(() -> enqueueLoadFeed());
                }
            }

            @Override
            public void onFailed() {
                if (!disposed) {
                    activity.runOnUiThread(() -> {
                        loadingView.setVisibility(View.GONE);
                        Log.w(TAG, "穿山甲的SDK 未就绪,跳过信息流请求");
                        FeedHeightReporter.reportGone(instanceId);
                    });
                }
            }
        });
    }

    /**
     * Recursively turns on child and padding clipping for the view and every descendant ViewGroup;
     * leaf views are left unchanged.
     */
    private static void enableClippingChain(@Nullable View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setClipChildren(true);
            group.setClipToPadding(true);
            for (int i = 0; i < group.getChildCount(); i++) {
                enableClippingChain(group.getChildAt(i));
            }
        }
    }

    /**
     * 降低内嵌 SurfaceView 的 Z-order，避免视频画面覆盖在 Flutter 层之上。
     */
    private static void tuneEmbeddedSurfaceViews(@Nullable View view) {
        // The recursion stops at a SurfaceView and only descends through ViewGroups, so each
        // SurfaceView in the subtree has both Z-order flags cleared.
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            surfaceView.setZOrderOnTop(false);
            surfaceView.setZOrderMediaOverlay(false);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tuneEmbeddedSurfaceViews(group.getChildAt(i));
            }
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // Set first so that callbacks racing with teardown see it before the ad is destroyed and
        // the views removed.
        disposed = true;
        // Interrupts a running bitmap task and drops any queued one.
        executor.shutdownNow();
        if (feedAd != null) {
            feedAd.destroy();
            feedAd = null;
        }
        rootView.removeAllViews();
    }

    /**
     * Reports twice: once from the current measurement, and again from a posted task, because
     * views added just before may not have been laid out yet when the first measurement runs.
     */
    private void reportHeight() {
        if (disposed) return;
        double dp = AdViewMeasurer.measureContentHeightDp(activity, rootView);
        FeedHeightReporter.reportHeight(instanceId, dp);
        rootView.post(() -> {
            if (disposed) return;
            double after = AdViewMeasurer.measureContentHeightDp(activity, rootView);
            FeedHeightReporter.reportHeight(instanceId, after);
        });
    }

    private void enqueueLoadFeed() {
        // With no id no request is made: the spinner is hidden and the view reported gone.
        if (TextUtils.isEmpty(codeId)) {
            Log.w(TAG, "codeId 为空,无法请求信息流");
            loadingView.setVisibility(View.GONE);
            FeedHeightReporter.reportGone(instanceId);
            return;
        }
        // This is a second post after the one in onReady, so loadFeedAd runs after later queued
        // work, by which time the root may already have a width.
        rootView.post(this::loadFeedAd);
    }

    /**
     * The width is clamped to at least 1 and 0 is passed as the accepted image height; exactly one
     * ad is requested, with the mediation slot not muted.
     */
    private AdSlot buildNativeAdSlot(int imageWidth) {
        int width = Math.max(1, imageWidth);
        return new AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize(width, 0)
                .setIsAutoPlay(videoAutoplay)
                .setAdCount(1)
                .setMediationAdSlot(new MediationAdSlot.Builder().setMuted(false).build())
                .build();
    }

    private void loadFeedAd() {
        if (disposed) return;
        // Before the root is laid out its width is 0, so the screen width in px is used instead.
        int feedWidth = rootView.getWidth() > 0 ? rootView.getWidth() : CsjUIUtils.getScreenWidthInPx(activity);
        TTAdSdk.getAdManager().createAdNative(activity).loadFeedAd(
                buildNativeAdSlot(feedWidth),
                new TTAdNative.FeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // Logged before the disposed check, so load errors still appear in the log
                        // after teardown.
                        Log.e(TAG, "信息流加载失败 code=" + code + " msg=" + message);
                        if (disposed) return;
                        activity.runOnUiThread(() -> {
                            loadingView.setVisibility(View.GONE);
                            FeedHeightReporter.reportGone(instanceId);
                        });
                    }

                    @Override
                    public void onFeedAdLoad(List<TTFeedAd> ads) {
                        if (disposed) return;
                        if (ads == null || ads.isEmpty()) {
                            activity.runOnUiThread(() -> {
                                loadingView.setVisibility(View.GONE);
                                FeedHeightReporter.reportGone(instanceId);
                            });
                            return;
                        }
                        // Only the first ad is used, matching setAdCount(1) in the slot.
                        TTFeedAd ad = ads.get(0);
                        logComplianceForDebug(ad);
                        MediationNativeManager mediationManager = ad.getMediationManager();
                        // Express rendering needs a non-null manager that reports express; any
                        // other case, including a null manager, goes to self-render.
                        if (mediationManager != null && mediationManager.isExpress()) {
                            activity.runOnUiThread(() -> showExpressFeedAd(ad));
                        } else {
                            activity.runOnUiThread(() -> prepareSelfRenderFeed(ad));
                        }
                    }
                });
    }

    private static void logComplianceForDebug(TTFeedAd ad) {
        ComplianceInfo complianceInfo = ad.getComplianceInfo();
        if (complianceInfo == null) return;
        String appName = complianceInfo.getAppName();
        Map<String, String> permissions = complianceInfo.getPermissionsMap();
        Log.d(TAG, "下载类合规 appName=" + appName + " permissions="
                + (permissions != null ? permissions.size() : 0));
    }

    private void showExpressFeedAd(TTFeedAd ad) {
        if (disposed) return;
        // Destroys any ad already held so this view owns at most one TTFeedAd at a time.
        destroyPreviousAd();
        feedAd = ad;
        feedAd.setActivityForDownloadApp(activity);
        // The listener is set before render() below, so the render result reaches it.
        feedAd.setExpressRenderListener(new MediationExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                if (disposed) return;
                // Prefers the ad's own view and falls back to the view passed to the callback; if
                // both are null the slot is reported gone.
                View renderView = feedAd.getAdView();
                if (renderView == null) renderView = view;
                if (renderView == null) {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                    return;
                }
                // Removes the spinner as well, leaving the ad view as the root's only child,
                // filling it from the top-start corner.
                rootView.removeAllViews();
                renderView.setPadding(0, 0, 0, 0);
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.TOP | Gravity.START);
                rootView.addView(renderView, adParams);
                loadingView.setVisibility(View.GONE);
                reportHeight();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.w(TAG, "模板信息流渲染失败 code=" + code + " msg=" + msg);
                if (disposed) return;
                loadingView.setVisibility(View.GONE);
                FeedHeightReporter.reportGone(instanceId);
            }

            @Override
            public void onAdClick() {
            }

            // feedAd is read at show time; if it is already null after dispose, null is passed to
            // both readers.
            @Override
            public void onAdShow() {
                // 曝光时记录展示 ecpm
                AdStatsRecorder.record(
                        "feed",
                        CsjUIUtils.readShowEcpm(feedAd != null ? feedAd.getMediationManager() : null),
                        codeId,
                        AdStatsIds.fromCsjMediaExtra(feedAd != null ? feedAd.getMediaExtraInfo() : null));
            }
        });
        // Starts the template render, whose outcome arrives in onRenderSuccess or onRenderFail
        // above.
        feedAd.render();
    }

    private void prepareSelfRenderFeed(TTFeedAd ad) {
        if (disposed) return;
        destroyPreviousAd();
        feedAd = ad;
        feedAd.setActivityForDownloadApp(activity);
        MediationNativeManager manager = feedAd.getMediationManager();
        // Custom video is enabled so the inflated layout's own video view can be passed to
        // registerViewForInteraction later.
        if (manager != null) manager.setUseCustomVideo(true);

        // Both downloads run off the UI thread and the views are built back on it; a throw from
        // either load hides the spinner and reports the view gone.
        executor.execute(() -> {
            try {
                // Either bitmap may be null; attachSelfRenderView handles a missing cover or icon.
                Bitmap cover = loadMainImageBitmap(ad);
                Bitmap iconBitmap = loadIconBitmap(ad);
                activity.runOnUiThread(() -> {
                    if (disposed) return;
                    attachSelfRenderView(feedAd, cover, iconBitmap);
                });
            } catch (Throwable t) {
                Log.w(TAG, "信息流素材加载失败", t);
                activity.runOnUiThread(() -> {
                    if (disposed) return;
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                });
            }
        });
    }

    /**
     * Video modes use the video cover image; other modes use the first entry of the image list.
     * Returns null when the image is missing or invalid.
     */
    private Bitmap loadMainImageBitmap(TTFeedAd ad) {
        int imageMode = ad.getImageMode();
        if (isVideoMode(imageMode)) {
            TTImage cover = ad.getVideoCoverImage();
            return (cover != null && cover.isValid()) ? UmUtils.getBitmap(cover.getImageUrl()) : null;
        }
        List<TTImage> images = ad.getImageList();
        if (images == null || images.isEmpty()) return null;
        TTImage image = images.get(0);
        return (image != null && image.isValid()) ? UmUtils.getBitmap(image.getImageUrl()) : null;
    }

    /**
     * Returns null when the ad has no valid icon, leaving the logo choice to the ad's own logo.
     */
    private Bitmap loadIconBitmap(TTFeedAd ad) {
        TTImage iconTTImage = ad.getIcon();
        return (iconTTImage != null && iconTTImage.isValid()) ? UmUtils.getBitmap(iconTTImage.getImageUrl()) : null;
    }

    private void attachSelfRenderView(TTFeedAd ad, @Nullable Bitmap coverBitmap, @Nullable Bitmap iconBitmap) {
        if (disposed) return;
        UMNativeLayout layout = (UMNativeLayout) LayoutInflater.from(activity)
                .inflate(R.layout.pangle_feed_ad_layout, rootView, false);
        // With a fixed container height the layout fills it; otherwise it wraps its content.
        int h = fixedContainerHeightPx > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h));
        layout.setPadding(0, 0, 0, 0);

        UMVideoView videoView = layout.findViewById(R.id.ad_video);
        ImageView adImage = layout.findViewById(R.id.ad_image);
        int imageMode = ad.getImageMode();
        boolean videolike = isVideoMode(imageMode);
        if (videolike) {
            videoView.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.GONE);
            int w = ad.getAdViewWidth();
            int ht = ad.getAdViewHeight();
            // When the ad reports no view size, the cover's size gives the aspect ratio; with no
            // usable cover size the ratio falls back to 16:9.
            if (w <= 0 || ht <= 0) {
                TTImage cover = ad.getVideoCoverImage();
                if (cover != null && cover.getWidth() > 0 && cover.getHeight() > 0) {
                    w = cover.getWidth();
                    ht = cover.getHeight();
                } else {
                    w = 16;
                    ht = 9;
                }
            }
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.video_padding);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
            videoParams.width = Math.max(1, screenWidth - padding);
            // The width is the screen width minus the padding and the height follows the aspect
            // ratio with integer division; both are kept at least 1.
            videoParams.height = Math.max(1, videoParams.width * ht / w);
            videoView.setLayoutParams(videoParams);
        } else {
            videoView.setVisibility(View.GONE);
            adImage.setVisibility(View.VISIBLE);
            if (coverBitmap != null) {
                // 按屏宽等比缩放图片高度
                ViewGroup.LayoutParams imgLp = adImage.getLayoutParams();
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                imgLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The height follows the bitmap's aspect ratio at screen width. With no cover
                // bitmap the layout's own image parameters stay unchanged.
                imgLp.height = Math.max(1,
                        screenWidth * coverBitmap.getHeight() / coverBitmap.getWidth());
                adImage.setLayoutParams(imgLp);
                adImage.setImageBitmap(coverBitmap);
            }
        }

        TextView title = layout.findViewById(R.id.ad_tv_title);
        title.setText(ad.getTitle());
        TextView description = layout.findViewById(R.id.ad_tv_content);
        description.setText(ad.getDescription());

        ImageView logo = layout.findViewById(R.id.ad_logo);
        Bitmap adLogoBitmap = ad.getAdLogo();
        // The ad's own logo is preferred and the icon is the fallback; with neither, the logo view
        // is hidden.
        Bitmap displayBitmap = adLogoBitmap != null ? adLogoBitmap : iconBitmap;
        if (displayBitmap != null) {
            logo.setVisibility(View.VISIBLE);
            logo.setImageBitmap(displayBitmap);
        } else {
            logo.setVisibility(View.GONE);
        }

        // The whole layout is registered for exposure, while the image, title, content and logo
        // views are the click targets.
        List<View> registeredViews = new ArrayList<>();
        registeredViews.add(layout);
        List<View> clickViews = new ArrayList<>();
        clickViews.add(adImage);
        clickViews.add(layout.findViewById(R.id.ad_tv_title));
        clickViews.add(layout.findViewById(R.id.ad_tv_content));
        clickViews.add(logo);

        // 自渲染广告在 onAdShow 回调里记录展示 ecpm
        TTNativeAd.AdInteractionListener interactionListener = new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ttNativeAd) {
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
            }

            @Override
            public void onAdShow(TTNativeAd ttNativeAd) {
                // Falls back to the captured ad when the callback passes null, so the ecpm and
                // extras are still read from a real ad.
                TTNativeAd shownAd = ttNativeAd != null ? ttNativeAd : ad;
                AdStatsRecorder.record(
                        "feed",
                        CsjUIUtils.readShowEcpm(shownAd.getMediationManager()),
                        codeId,
                        AdStatsIds.fromCsjMediaExtra(shownAd.getMediaExtraInfo()));
            }
        };
        // Video ads pass videoView so the SDK plays into the layout's own view; image ads use the
        // overload without one.
        if (videolike) {
            ad.registerViewForInteraction(layout, registeredViews, clickViews, videoView, interactionListener);
        } else {
            ad.registerViewForInteraction(layout, registeredViews, clickViews, interactionListener);
        }

        rootView.removeAllViews();
        rootView.addView(layout);
        // Clipping is applied to the whole attached tree, including the newly inflated layout.
        enableClippingChain(rootView);
        loadingView.setVisibility(View.GONE);
        reportHeight();
        // 视频素材在布局完成后再处理一次裁剪和 SurfaceView 的 Z-order
        rootView.post(() -> {
            if (disposed) return;
            // Uses the imageMode captured above, so this matches the videolike branch.
            if (isVideoMode(imageMode)) {
                enableClippingChain(rootView);
                tuneEmbeddedSurfaceViews(videoView);
            }
        });
    }

    /**
     * Shared by both render paths; it also clears the field so a later dispose does not destroy
     * the same ad twice.
     */
    private void destroyPreviousAd() {
        if (feedAd != null) {
            feedAd.destroy();
            feedAd = null;
        }
    }

    /**
     * Membership test over five fixed mode values; any other mode is handled as an image ad.
     */
    private static boolean isVideoMode(int imageMode) {
        return imageMode == 5
                || imageMode == 15
                || imageMode == 166
                || imageMode == 2001
                || imageMode == 2002;
    }
}
