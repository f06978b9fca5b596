// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
package com.huawei.hms.ads.reward;

public interface RewardAdListener {
    void onRewardAdClosed();
    void onRewardAdCompleted();
    void onRewardAdFailedToLoad(int code);
    void onRewardAdLeftApp();
    void onRewardAdLoaded();
    void onRewardAdOpened();
    void onRewardAdStarted();
    void onRewarded(Reward reward);
}
