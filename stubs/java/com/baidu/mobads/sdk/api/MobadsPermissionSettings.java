// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
package com.baidu.mobads.sdk.api;

public final class MobadsPermissionSettings {
    private MobadsPermissionSettings() {}

    public static void setPermissionReadDeviceID(boolean allow) {}

    public static void setPermissionAppList(boolean allow) {}

    public static void setPermissionLocation(boolean allow) {}

    public static void setPermissionStorage(boolean allow) {}
}
