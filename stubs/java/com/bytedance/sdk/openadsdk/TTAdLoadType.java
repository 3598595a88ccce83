// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD, PRELOAD
}
