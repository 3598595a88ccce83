// Stand-in for the Baidu mobads SDK; not the real SDK, no ad service is reached. See README.
// init answers on the main thread: success when an app sid was given, else fail.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class BDAdConfig {
    public interface BDAdInitListener {
        void success();

        void fail();
    }

    private String appsid = "";
    private BDAdInitListener listener;
    private boolean preInit;

    public void preInit() {
        preInit = true;
    }

    public void init() {
        StubSupport.MAIN.post(() -> {
            boolean ok = preInit && !appsid.isEmpty();
            StubSupport.initialized = ok;
            if (listener != null) {
                if (ok) {
                    listener.success();
                } else {
                    listener.fail();
                }
            }
        });
    }

    public static class Builder {
        private final BDAdConfig config = new BDAdConfig();

        public Builder setAppName(String name) {
            return this;
        }

        public Builder setAppsid(String appsid) {
            config.appsid = appsid == null ? "" : appsid;
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener listener) {
            config.listener = listener;
            return this;
        }

        public Builder setDialogParams(BDDialogParams params) {
            return this;
        }

        public Builder setWXAppid(String id) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public BDAdConfig build(Context context) {
            return config;
        }
    }
}
