// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    private String appId = "";
    private String appName = "";

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId == null ? "" : appId;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public Builder useMediation(boolean use) {
            return this;
        }

        /**
         * The flag is ignored in this stub, while the CSJ config keeps it.
         */
        public Builder debug(boolean debug) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
