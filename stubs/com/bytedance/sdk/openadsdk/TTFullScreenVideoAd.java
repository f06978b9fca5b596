// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// A full-screen video: showing it plays show, bar click (when tapped), video end, close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import adsim.AdSim;

public class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onSkippedVideo();
    }

    private final AdSlot slot;
    private final long expires = System.currentTimeMillis() + AdSim.lifetimeMs;
    private FullScreenVideoAdInteractionListener l;

    TTFullScreenVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public long getExpirationTimestamp() {
        return expires;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        this.l = l;
    }

    /**
     * onSkippedVideo is never called here because there is no skip, whereas the CSJ SDK calls it
     * when the user skips.
     */
    public void showFullScreenVideoAd(Activity activity) {
        AdSim.play(activity, AdSim.view(activity, "CSJ full-screen " + slot.codeId, () -> l.onAdVideoBarClick(), null),
                l::onAdShow, l::onVideoComplete, l::onAdClose);
    }
}
