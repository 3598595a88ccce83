// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
// init counts as done once it is given a non-empty app key; the OAID is the value of the Java
// system property "umeng.oaid", or null when it is not set.
package com.umeng.commonsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;

    private UMConfigure() {}

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (TextUtils.isEmpty(appKey)) {
            Log.e("UMConfigure", "app key is empty");
            return;
        }
        initialized = true;
    }

    public static boolean getInitStatus() {
        return initialized;
    }

    public static void getOaid(Context context, OnGetOaidListener listener) {
        MAIN.post(() -> listener.onGetOaid(System.getProperty("umeng.oaid")));
    }
}
