// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BaiduNativeManager {
    public interface ExpressAdListener {
        void onNativeLoad(List<ExpressResponse> ads);

        void onNativeFail(int code, String reason, ExpressResponse ad);

        void onNoAd(int code, String reason, ExpressResponse ad);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onLpClosed();
    }

    private final Context context;
    private final String placeId;

    public BaiduNativeManager(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
    }

    /**
     * Unlike the real SDK, which requests ads over the network, this posts to the main thread
     * either the stub's no-ad error or a single ExpressResponse.
     */
    public void loadExpressAd(RequestParameters params, ExpressAdListener listener) {
        StubSupport.MAIN.post(() -> {
            String error = StubSupport.loadError(placeId);
            if (error != null) {
                listener.onNoAd(-1, error, null);
                return;
            }
            List<ExpressResponse> ads = new ArrayList<>();
            ads.add(new ExpressResponse(context, placeId));
            listener.onNativeLoad(ads);
        });
    }
}
