// Stand-in for the CSJ (Pangle) ad SDK; not the real SDK, no ad service is reached. See README.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    private String codeId = "";
    private String userId = "";
    private String rewardName = "";
    private boolean express;
    private int adCount = 1;

    public String getCodeID() {
        return codeId;
    }

    public String getUserID() {
        return userId;
    }

    public String getRewardName() {
        return rewardName;
    }

    public boolean isExpressAd() {
        return express;
    }

    public int getAdCount() {
        return adCount;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId == null ? "" : codeId;
            return this;
        }

        public Builder setUserID(String userId) {
            slot.userId = userId == null ? "" : userId;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            slot.rewardName = rewardName;
            return this;
        }

        /**
         * The size is ignored in this stub, while the CSJ AdSlot keeps it as the accepted image
         * width and height.
         */
        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        /**
         * Only whether the width is above zero is kept, while the CSJ AdSlot also keeps the
         * accepted express width and height.
         */
        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            slot.express = widthDp > 0;
            return this;
        }

        public Builder setIsAutoPlay(boolean autoPlay) {
            return this;
        }

        public Builder setAdCount(int count) {
            slot.adCount = Math.max(1, count);
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
