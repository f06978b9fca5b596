// Stand-in for the newer ad host (io.dcloud.ads.core): the RewardVideoAd format the host shows.
package io.dcloud.ads.core.api;

public interface RewardVideoAd {
    void setRewardVideoAdInteractionListener(AdLoader.RewardVideoAdInteractionListener listener);
    void show(android.app.Activity activity);
}
