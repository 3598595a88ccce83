// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
package com.umeng.union;

import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;

public class UMSplashAD extends StubAd {
    UMSplashAD(String slotId) {
        super(UMUnionApi.AdType.SPLASH, slotId);
    }

    public void show(ViewGroup container) {
        present(container);
    }

    @Override
    void closed() {
        if (eventListener instanceof UMUnionApi.SplashAdListener) {
            ((UMUnionApi.SplashAdListener) eventListener).onDismissed();
        }
        super.closed();
    }
}
