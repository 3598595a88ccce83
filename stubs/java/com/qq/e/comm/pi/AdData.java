// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
package com.qq.e.comm.pi;

import java.util.Map;

public interface AdData {
    int getECPM();

    /** 2 for a video ad; the placeholder ads are images (1). */
    int getAdPatternType();

    Map<String, Object> getExtraInfo();
}
