// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ExpressResponse {
    public interface ExpressInteractionListener {
        void onAdClick();

        void onAdExposed();

        void onAdRenderFail(View view, String reason, int code);

        void onAdRenderSuccess(View view, float width, float height);

        void onAdUnionClick();
    }

    public interface ExpressCloseListener {
        void onAdClose(ExpressResponse response);
    }

    private final Context context;
    private final String placeId;
    private final String requestId;
    private ExpressInteractionListener listener;
    private View view;

    ExpressResponse(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
        this.requestId = StubSupport.requestId(placeId);
    }

    public void bindInteractionActivity(Activity activity) {
    }

    public void setInteractionListener(ExpressInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is dropped, so this stub never calls onAdClose, while the Baidu SDK calls it
     * when the user closes the ad.
     */
    public void setAdCloseListener(ExpressCloseListener listener) {
    }

    public int getStyleType() {
        return 0;
    }

    public View getExpressAdView() {
        if (view == null) {
            view = StubSupport.block(context, placeId);
            view.setMinimumHeight(Math.round(120 * context.getResources().getDisplayMetrics().density));
        }
        return view;
    }

    public void render() {
        StubSupport.MAIN.post(() -> {
            if (listener != null) {
                float density = context.getResources().getDisplayMetrics().density;
                listener.onAdRenderSuccess(getExpressAdView(), -1, 120 * density);
                listener.onAdExposed();
            }
        });
    }

    public String getAdDataForKey(String key) {
        return "request_id".equals(key) ? requestId : null;
    }

    public void destroy() {
        listener = null;
    }
}
