// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): a provider's reward, interstitial or full-screen ad. adStatus: -1 pending, 0 failed, 1 loaded.
package io.dcloud.feature.ad;

import org.json.JSONObject;

public abstract class IRewardModule {
    public String AD_TAG;
    public int adStatus = -1;
    public long loadTotalTime;

    public abstract void loadReward(String adpid, String dcloudAdpid, JSONObject options, IADBaseModule.RewardResultListener listener);
    public abstract void showReward();
    public abstract void destroyReward();
    public abstract JSONObject getResult();
}
