// Stand-in for the Umeng SDK; not the real SDK, no ad service is reached. See README.
// When the placeholder closes, the reward is reported verified, carrying the slot and request id.
package com.umeng.union;

import com.umeng.union.api.UMUnionApi;

import java.util.HashMap;
import java.util.Map;

public class UMRewardAD extends StubAd {
    UMRewardAD(String slotId) {
        super(UMUnionApi.AdType.REWARD, slotId);
    }

    @Override
    void closed() {
        if (eventListener instanceof UMUnionApi.RewardAdListener) {
            UMUnionApi.RewardAdListener listener = (UMUnionApi.RewardAdListener) eventListener;
            Map<String, Object> extra = new HashMap<>();
            extra.put("slot_id", slotId);
            extra.put("trans_id", requestId);
            listener.onReward(true, extra);
            listener.onDismissed();
        }
        super.closed();
    }
}
