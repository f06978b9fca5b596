// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// A reward video: showing it plays show, bar click (when its view is tapped), video end,
// reward verify and arrival, close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import adsim.AdSim;

public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean valid, int amount, String name, int code, String msg);
        void onSkippedVideo();
        void onRewardArrived(boolean valid, int type, Bundle extra);
    }

    private final AdSlot slot;
    private final long expires = System.currentTimeMillis() + AdSim.lifetimeMs;
    private RewardAdInteractionListener l;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public long getExpirationTimestamp() {
        return expires;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        this.l = l;
    }

    public void showRewardVideoAd(Activity activity) {
        Bundle extra = new Bundle();
        extra.putString("userId", slot.userId);
        extra.putString("extra", slot.mediaExtra);
        // The reward is always valid with amount 1, and onVideoError and onSkippedVideo never
        // come, whereas the CSJ SDK reports the reward set up for the code id.
        AdSim.play(activity, AdSim.view(activity, "CSJ reward " + slot.codeId, () -> l.onAdVideoBarClick(), null),
                l::onAdShow, l::onVideoComplete, () -> {
                    l.onRewardVerify(true, 1, "reward", 0, "");
                    l.onRewardArrived(true, 0, extra);
                }, l::onAdClose);
    }
}
