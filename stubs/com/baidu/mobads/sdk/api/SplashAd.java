// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
// A splash: load() loads it; show(container) puts its view there, which reports present once on
// screen, a click when tapped, then dismissal (removing the view).
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import adsim.AdSim;

public class SplashAd {
    private final Context context;
    private final String placeId;
    private final SplashInteractionListener l;

    public SplashAd(Context context, String placeId, RequestParameters params, SplashInteractionListener l) {
        this.context = context;
        this.placeId = placeId;
        this.l = l;
    }

    public void load() {
        String no = BDAdConfig.refusal("splash", placeId);
        AdSim.post(() -> { if (no != null) l.onAdFailed(no); else l.onADLoaded(); });
    }

    public void show(ViewGroup container) {
        View v = AdSim.view(context, "BD splash " + placeId, l::onAdClick, null);
        AdSim.onAttach(v, () -> {
            l.onAdPresent();
            // The splash is dismissed on the next main-loop turn after it appears; the Baidu
            // splash stays up for its countdown.
            AdSim.post(() -> {
                container.removeView(v);
                l.onAdDismissed();
            });
        });
        container.addView(v);
    }
}
