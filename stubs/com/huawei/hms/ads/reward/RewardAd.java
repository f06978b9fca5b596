// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
// A reward video: loads for a well-formed ad id; show plays opened, started, left-app (when
// tapped), completed, rewarded and closed.
package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;

import adsim.AdSim;

public class RewardAd {
    private String adId;
    private String userId;
    private String data;
    private RewardAdListener l;
    private boolean loaded;

    public static RewardAd createRewardAdInstance(Context context) { return new RewardAd(); }
    public void setUserId(String id) { userId = id; }
    public void setData(String d) { data = d; }
    public void setRewardAdListener(RewardAdListener l) { this.l = l; }
    public boolean isLoaded() { return loaded; }
    public void destroy() { loaded = false; }

    public void loadAd(String adId, AdParam param) {
        this.adId = adId;
        int code = HwAds.refusal("reward userId=" + userId + " data=" + data, adId);
        AdSim.post(() -> {
            if (code >= 0) {
                l.onRewardAdFailedToLoad(code);
            } else {
                loaded = true;
                l.onRewardAdLoaded();
            }
        });
    }

    public void show(Activity a) {
        loaded = false;
        // The reward is always named "reward" with amount 1, whereas HMS gives the reward set up
        // for the ad unit.
        AdSim.play(a, AdSim.view(a, "HW reward " + adId, l::onRewardAdLeftApp, null),
                () -> { l.onRewardAdOpened(); l.onRewardAdStarted(); }, l::onRewardAdCompleted,
                () -> l.onRewarded(new Reward("reward", 1)), l::onRewardAdClosed);
    }
}
