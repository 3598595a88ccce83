// Stand-in for the GDT (Tencent) ad SDK; not the real SDK, no ad service is reached. See README.
package com.qq.e.ads.rewardvideo;

public class ServerSideVerificationOptions {
    private String userId = "";

    public String getUserId() {
        return userId;
    }

    public static class Builder {
        private final ServerSideVerificationOptions options = new ServerSideVerificationOptions();

        public Builder setUserId(String userId) {
            options.userId = userId == null ? "" : userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return options;
        }
    }
}
