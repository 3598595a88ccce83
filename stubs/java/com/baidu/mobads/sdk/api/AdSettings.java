// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
package com.baidu.mobads.sdk.api;

public final class AdSettings {
    private static int notificationIcon;

    private AdSettings() {}

    public static void setNotificationIcon(int resId) {
        notificationIcon = resId;
    }
}
