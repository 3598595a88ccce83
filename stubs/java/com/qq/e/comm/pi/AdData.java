// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
package com.qq.e.comm.pi;

import java.util.Map;

public interface AdData {
    int getECPM();

    Map<String, Object> getExtraInfo();
}
