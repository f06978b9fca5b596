// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
// A reward video: showing it plays start, click (when tapped), end, reward verify, dismissal.
package com.kwad.sdk.api;

import android.app.Activity;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import adsim.AdSim;

public class KsRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();
        void onPageDismiss();
        void onVideoPlayError(int code, int extra);
        void onVideoPlayEnd();
        void onVideoSkipToEnd(long playDuration);
        void onVideoPlayStart();
        void onRewardVerify();
        void onRewardStepVerify(int taskType, int status);
        void onExtraRewardVerify(int type);
    }

    private final KsScene scene;
    private final long expires = System.currentTimeMillis() + AdSim.lifetimeMs;
    private RewardAdInteractionListener l;

    KsRewardVideoAd(KsScene scene) {
        this.scene = scene;
    }

    public boolean isAdEnable() { return System.currentTimeMillis() < expires; }
    public int getECPM() { return AdSim.ecpm; }
    public void setRewardAdInteractionListener(RewardAdInteractionListener l) { this.l = l; }
    public void setBidEcpm(int ecpm) { AdSim.report("ks bid ecpm " + ecpm); }
    public void reportAdExposureFailed(int reason, AdExposureFailedReason r) { AdSim.report("ks exposure failed " + reason + " winEcpm " + r.winEcpm); }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        AdSim.report("ks play landscape=" + config.landscape + " reward data " + scene.rewardExtra);
        // Unlike the Kuaishou SDK, which plays a video before ending, this stub runs start, end,
        // reward verify and dismissal back to back over a plain view.
        AdSim.play(activity, AdSim.view(activity, "KS reward " + scene.posId, () -> l.onAdClicked(), null),
                l::onVideoPlayStart, l::onVideoPlayEnd, l::onRewardVerify, l::onPageDismiss);
    }
}
