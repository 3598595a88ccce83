/*
 * Shows one native feed ad from the Umeng union SDK as a Flutter platform view: a FrameLayout
 * holds a spinner until the ad layout replaces it. The constructor resolves the slot id, optional
 * fixed height and instance id, then joins a process-wide queue so that only one instance at a
 * time has a feed request in flight, while the others wait in arrival order under a shared lock.
 * On success, the image and icon bitmaps are downloaded on a per-instance single-thread executor,
 * and the layout is built on the UI thread. The content height is then reported through
 * FeedHeightReporter, and failures report the view as gone. The success, failure, rejection and
 * dispose paths each release the request slot and start the next waiting instance.
 */
package com.umeng.sdk.view;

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

import com.tornetra.miaosao.R;
import com.zennerel.bridge.AdStatsRecorder;
import com.zennerel.bridge.FeedHeightReporter;
import com.zennerel.view.AdViewMeasurer;
import com.umeng.sdk.config.UmAdSdkManager;
import com.umeng.sdk.utils.UmUtils;
import com.umeng.union.UMNativeAD;
import com.umeng.union.UMUnionSdk;
import com.umeng.union.api.UMAdConfig;
import com.umeng.union.api.UMUnionApi;
import com.umeng.union.widget.UMNativeLayout;
import com.umeng.union.widget.UMVideoView;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UmPangleFeedPlatformView implements PlatformView {

    private static final String TAG = "UmPangleFeedPlatformView";
    /**
     * Guards both waitingInstances and loadingInstance; every method whose name ends in Locked
     * expects the caller to hold it.
     */
    private static final Object LOAD_QUEUE_LOCK = new Object();
    /**
     * Instances waiting for the request slot, served first in, first out; each instance is added
     * at most once, from its own constructor.
     */
    private static final LinkedList<UmPangleFeedPlatformView> waitingInstances = new LinkedList<>();
    /**
     * Holder of the single request slot; null means no feed request is in flight and the next
     * enqueued instance starts at once.
     */
    private static UmPangleFeedPlatformView loadingInstance = null;

    public static final String PARAM_CODE_ID = "codeId";
    public static final String PARAM_SLOT_ID = "slotId";
    public static final String PARAM_VIDEO_AUTOPLAY = "videoAutoplay";
    public static final String PARAM_HEIGHT = "height";

    private final Activity activity;
    private final String slotId;
    private final boolean videoAutoplay;
    /**
     * Fixed container height in pixels; zero or less selects wrap-content sizing for both the root
     * and the inflated layout.
     */
    private final int fixedContainerHeightPx;
    private final String instanceId;
    private final FrameLayout rootView;
    private final ProgressBar loadingView;
    /**
     * Runs the bitmap downloads off the UI thread; shut down in dispose, after which execute
     * throws and is caught in onSuccess.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private UMNativeAD nativeAd;
    /**
     * Checked before each UI step and in SDK callbacks, so work that arrives after dispose does
     * nothing.
     */
    private boolean disposed = false;

    public UmPangleFeedPlatformView(Activity activity, Map<String, Object> args) {
        this.activity = activity;
        String configCodeId = UmUtils.getStringParam(args, PARAM_CODE_ID, "");
        String dartSlotId = UmUtils.getStringParam(args, PARAM_SLOT_ID, "");
        // A non-empty codeId wins over slotId.
        this.slotId = TextUtils.isEmpty(configCodeId) ? dartSlotId : configCodeId;

        // 读取视频自动播放开关；未传入或类型不符时默认开启。
        Object autoplayParam = args == null ? null : args.get(PARAM_VIDEO_AUTOPLAY);
        // Null or a non-Boolean value gives true, so only an explicit Boolean false turns autoplay
        // off.
        this.videoAutoplay = !(autoplayParam instanceof Boolean) || (Boolean) autoplayParam;

        this.fixedContainerHeightPx = UmUtils.logicalHeightToPx(
            activity,
            UmUtils.getHeightParam(args, PARAM_HEIGHT)
        );
        this.instanceId = FeedHeightReporter.readInstanceId(args);

        // 根容器使用 FrameLayout，并开启子视图裁剪。
        this.rootView = new FrameLayout(activity);
        // A positive pixel height fixes the root; otherwise it wraps its content and the reported
        // height follows the ad.
        int rootHeight = fixedContainerHeightPx > 0
            ? fixedContainerHeightPx
            : ViewGroup.LayoutParams.WRAP_CONTENT;
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rootHeight
        ));
        rootView.setPadding(0, 0, 0, 0);
        rootView.setClipChildren(true);
        rootView.setClipToPadding(true);

        this.loadingView = new ProgressBar(activity);
        FrameLayout.LayoutParams boxPlaceholderParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        boxPlaceholderParams.gravity = Gravity.CENTER;
        // The spinner is centered and is the only child until setupAdView clears the root.
        rootView.addView(loadingView, boxPlaceholderParams);
        loadingView.setVisibility(View.VISIBLE);

        // SDK initialisation must come first, because enqueueFeedLoad may start a request
        // immediately.
        UmAdSdkManager.initIfNeeded(activity);
        enqueueFeedLoad();
    }

    /**
     * 在视图层级中递归设置 clipChildren + clipToPadding。
     */
    private static void enableClippingChain(View view) {
        // Plain views are leaves; recursion depth equals the depth of the view tree.
        if (!(view instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) view;
        vg.setClipChildren(true);
        vg.setClipToPadding(true);
        for (int i = 0; i < vg.getChildCount(); i++) {
            enableClippingChain(vg.getChildAt(i));
        }
    }

    /**
     * 将子树中的 SurfaceView 的 setZOrderOnTop / setZOrderMediaOverlay 均设为 false，
     * 使其保持为普通层级。
     */
    private static void tuneEmbeddedSurfaceViews(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView sv = (SurfaceView) view;
            sv.setZOrderOnTop(false);
            sv.setZOrderMediaOverlay(false);
            // A SurfaceView has no children to scan, so the walk stops here.
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                tuneEmbeddedSurfaceViews(vg.getChildAt(i));
            }
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        disposed = true;
        // The player is paused only when one exists and is playing.
        if (nativeAd != null && nativeAd.getVideoPlayer() != null && nativeAd.getVideoPlayer().isPlaying()) {
            nativeAd.getVideoPlayer().pause();
        }
        // Interrupts any running download and drops queued tasks, so the task that would call
        // finishFeedRequest may never run; the slot is released below instead.
        executor.shutdownNow();
        // 从信息流加载队列中摘除自身并释放可能占用的串行请求槽
        synchronized (LOAD_QUEUE_LOCK) {
            // Removing an instance that is not queued is a no-op.
            waitingInstances.remove(this);
            if (loadingInstance == this) {
                loadingInstance = null;
                startNextWaitingInstanceLocked();
            }
        }
    }

    /**
     * 上报当前容器的内容高度，并在下一次布局后再上报一次。
     */
    private void reportHeight() {
        if (disposed) return;
        // The first measurement may come before layout; the posted one below runs after the next
        // layout pass.
        FeedHeightReporter.reportHeight(instanceId, AdViewMeasurer.measureContentHeightDp(activity, rootView));
        // 布局后重新测量以获取稳定高度。
        rootView.post(() -> {
            if (disposed) return;
            FeedHeightReporter.reportHeight(instanceId, AdViewMeasurer.measureContentHeightDp(activity, rootView));
        });
    }

    private void enqueueFeedLoad() {
        // Without a slot id no request is made and the instance never joins the queue, so it
        // cannot block other instances.
        if (TextUtils.isEmpty(slotId)) {
            log("codeId / slotId 为空,无法请求信息流广告");
            activity.runOnUiThread(() -> {
                loadingView.setVisibility(View.GONE);
                FeedHeightReporter.reportGone(instanceId);
            });
            return;
        }
        synchronized (LOAD_QUEUE_LOCK) {
            // A free slot is taken and the request starts while the lock is still held; otherwise
            // the instance waits at the tail.
            if (loadingInstance == null) {
                loadingInstance = this;
                startFeedRequestLocked();
            } else {
                waitingInstances.addLast(this);
            }
        }
    }

    private void startNextWaitingInstanceLocked() {
        // On an empty queue nothing starts and the slot stays free.
        UmPangleFeedPlatformView next = waitingInstances.pollFirst();
        if (next != null) {
            loadingInstance = next;
            next.startFeedRequestLocked();
        }
    }

    private void startFeedRequestLocked() {
        // A disposed instance makes no request and passes the slot straight on.
        if (disposed) {
            loadingInstance = null;
            startNextWaitingInstanceLocked();
            return;
        }
        final UMAdConfig config = new UMAdConfig.Builder().setSlotId(slotId).build();
        // Callbacks arrive later; the slot stays held until finishFeedRequest runs on one of the
        // paths below.
        UMUnionSdk.loadFeedAd(config, new UMUnionApi.AdLoadListener<UMNativeAD>() {
            @Override
            public void onSuccess(UMUnionApi.AdType adType, UMNativeAD ad) {
                // An ad that arrives after dispose is dropped, but the slot still has to be
                // released.
                if (disposed) {
                    finishFeedRequest();
                    return;
                }
                nativeAd = ad;
                log("信息流广告请求成功 slot=" + slotId);
                bindAdListeners(ad);
                try {
                    executor.execute(() -> {
                        try {
                            // Video ads skip the cover image download; the icon is fetched for
                            // both kinds.
                            Bitmap image = ad.isVideo() ? null : UmUtils.getBitmap(ad.getImageUrl());
                            Bitmap icon = UmUtils.getBitmap(ad.getIconUrl());
                            activity.runOnUiThread(() -> {
                                try {
                                    if (disposed) return;
                                    setupAdView(ad, image, icon);
                                } finally {
                                    // The finally releases the slot even when the view was
                                    // disposed or setupAdView throws.
                                    finishFeedRequest();
                                }
                            });
                        } catch (Throwable t) {
                            Log.w(TAG, "load feed assets failed slot=" + slotId, t);
                            activity.runOnUiThread(() -> {
                                loadingView.setVisibility(View.GONE);
                                FeedHeightReporter.reportGone(instanceId);
                                finishFeedRequest();
                            });
                        }
                    });
                } catch (Throwable t) {
                    // Reached when the executor was already shut down by dispose, which has
                    // released the slot itself; finishFeedRequest then returns early.
                    Log.w(TAG, "executor rejected feed load slot=" + slotId, t);
                    finishFeedRequest();
                }
            }

            @Override
            public void onFailure(UMUnionApi.AdType adType, String message) {
                log("信息流广告请求失败 slot=" + slotId + ":" + message);
                activity.runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    FeedHeightReporter.reportGone(instanceId);
                    finishFeedRequest();
                });
            }
        });
    }

    private void finishFeedRequest() {
        synchronized (LOAD_QUEUE_LOCK) {
            // Only the current holder may release, so a second call, or a call after dispose has
            // already handed the slot on, does nothing.
            if (loadingInstance != this) return;
            loadingInstance = null;
            startNextWaitingInstanceLocked();
        }
    }

    private void bindAdListeners(UMNativeAD ad) {
        ad.setAdEventListener(new UMUnionApi.AdEventListener() {
            @Override
            public void onExposed() {
                log("信息流曝光");
                // Each exposure is recorded under the type "feed" with this view's slot id.
                AdStatsRecorder.record("feed", null, slotId, null);
            }

            @Override
            public void onClicked(View view) {
                log("信息流点击");
            }

            @Override
            public void onError(int code, String message) {
                log("信息流出错 code:" + code + " msg:" + message);
                // A runtime ad error hides the spinner and reports the view gone, but does not
                // touch the request slot.
                if (!disposed) {
                    activity.runOnUiThread(() -> {
                        loadingView.setVisibility(View.GONE);
                        FeedHeightReporter.reportGone(instanceId);
                    });
                }
            }
        });

        ad.setVideoListener(new UMUnionApi.VideoListener() {
            @Override
            public void onReady() {
                log("信息流视频准备完成");
                if (disposed) return;
                // Playback starts only when autoplay is on and the SDK has a player.
                if (ad.getVideoPlayer() != null && videoAutoplay) {
                    ad.getVideoPlayer().start();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(String message) {
                log("信息流视频错误:" + message);
            }
        });
    }

    private void setupAdView(UMNativeAD ad, Bitmap image, Bitmap icon) {
        if (disposed) return;
        // The layout is inflated without attaching, so the layout params set below decide its size
        // inside rootView.
        UMNativeLayout layout = (UMNativeLayout) LayoutInflater.from(activity).inflate(R.layout.pangle_feed_ad_layout, rootView, false);
        // 固定高度模式下 layout 填满容器（MATCH_PARENT），否则高度随内容。
        int layoutHeight = fixedContainerHeightPx > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight));
        // 显式重置 padding。
        layout.setPadding(0, 0, 0, 0);
        // The whole ad layout is the single clickable region passed to bindView.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(layout);
        UMVideoView videoView = layout.findViewById(R.id.ad_video);
        ImageView imageView = layout.findViewById(R.id.ad_image);
        if (ad.isVideo()) {
            ad.getVideoPlayer();
            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            int videoWidth = ad.getVideoWidth();
            int videoHeight = ad.getVideoHeight();
            // A zero dimension falls back to a 16:9 ratio, which also keeps the division below
            // from dividing by zero.
            if (videoWidth == 0 || videoHeight == 0) {
                videoWidth = 16;
                videoHeight = 9;
            }
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.video_padding);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // The width is the screen width minus the video padding; Math.max keeps it at least
            // one pixel.
            int targetWidth = screenWidth - padding;
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = Math.max(1, targetWidth);
            // The height keeps the video's aspect ratio; integer division truncates it.
            params.height = params.width * videoHeight / videoWidth;
            videoView.setLayoutParams(params);
            ad.setVideoAutoplay(videoAutoplay);
            ad.bindVideoView(videoView);
            // 取消视频 SurfaceView 的 z-order 提升。
            tuneEmbeddedSurfaceViews(videoView);
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            if (image != null) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                // The image is scaled to the screen width, keeping its aspect ratio.
                params.height = Math.max(1, screenWidth * image.getHeight() / image.getWidth());
                imageView.setLayoutParams(params);
                imageView.setImageBitmap(image);
            }
        }
        ((TextView) layout.findViewById(R.id.ad_tv_title)).setText(ad.getTitle());
        ((TextView) layout.findViewById(R.id.ad_tv_content)).setText(ad.getContent());
        ImageView logo = layout.findViewById(R.id.ad_logo);
        // A null icon, for example after a failed download, hides the logo instead of leaving an
        // empty slot.
        if (icon != null) {
            logo.setVisibility(View.VISIBLE);
            logo.setImageBitmap(icon);
        } else {
            logo.setVisibility(View.GONE);
        }
        // This also detaches the spinner, so hiding it below only updates its state.
        rootView.removeAllViews();
        rootView.addView(layout);
        // 替换子树后重新设置裁剪链。
        enableClippingChain(rootView);
        loadingView.setVisibility(View.GONE);
        // 上报新内容的高度。
        reportHeight();
        // Binding happens after the layout is attached and measured once, so the SDK works on the
        // view that is on screen.
        ad.bindView(activity, layout, clickViews);
        // bindView 可能新增子视图，布局后再处理一次裁剪与 SurfaceView 层级。
        rootView.post(() -> {
            if (disposed) return;
            enableClippingChain(rootView);
            if (ad.isVideo()) {
                tuneEmbeddedSurfaceViews(layout.findViewById(R.id.ad_video));
            }
        });
    }

    private void log(String message) {
        // Empty messages are skipped rather than logged.
        if (!TextUtils.isEmpty(message)) {
            Log.d(TAG, message);
        }
    }
}
