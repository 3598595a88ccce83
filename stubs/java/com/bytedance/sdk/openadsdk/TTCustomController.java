// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public abstract class TTCustomController {
    public boolean isCanUseWifiState() { return false; }

    public boolean isCanUseWriteExternal() { return false; }

    public boolean isCanUseAndroidId() { return false; }

    public boolean isCanUsePhoneState() { return false; }

    public boolean alist() { return false; }

    public boolean isCanUseLocation() { return false; }

    public MediationPrivacyConfig getMediationPrivacyConfig() { return null; }
}
