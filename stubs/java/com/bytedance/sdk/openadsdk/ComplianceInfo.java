// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public class ComplianceInfo {
    private final String appName;
    private final Map<String, String> permissions;

    public ComplianceInfo(String appName, Map<String, String> permissions) {
        this.appName = appName;
        this.permissions = permissions;
    }

    public String getAppName() {
        return appName;
    }

    public Map<String, String> getPermissionsMap() {
        return permissions;
    }
}
