// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// A splash: its view reports the show once on screen, a click when tapped, time-over after.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import adsim.AdSim;

public class TTSplashAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onAdSkip();
        void onAdTimeOver();
    }

    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(Context context, AdSlot slot) {
        view = AdSim.view(context, "CSJ splash " + slot.codeId, () -> listener.onAdClicked(getSplashView(), 4), null);
        AdSim.onAttach(view, () -> {
            listener.onAdShow(view, 4);
            // Time-over follows the show at once and onAdSkip never comes, whereas a CSJ splash
            // counts down first.
            AdSim.post(listener::onAdTimeOver);
        });
    }

    public void setSplashInteractionListener(AdInteractionListener l) {
        listener = l;
    }

    public View getSplashView() {
        return view;
    }
}
