// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
// An interstitial: load reports loaded, cached and the video cached; show plays exposure, click
// (when tapped) and close.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;

import adsim.AdSim;

public class ExpressInterstitialAd {
    private final String placeId;
    private ExpressInterstitialListener l;
    private boolean ready;

    public ExpressInterstitialAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setLoadListener(ExpressInterstitialListener l) { this.l = l; }
    public boolean isReady() { return ready; }
    public void destroy() { ready = false; }

    public void load() {
        String no = BDAdConfig.refusal("interstitial", placeId);
        int code = BDAdConfig.code(no);
        AdSim.post(() -> {
            if (no != null) {
                l.onNoAd(code, no);
            } else {
                ready = true;
                l.onADLoaded();
                l.onAdCacheSuccess();
                l.onVideoDownloadSuccess();
            }
        });
    }

    public void show(Activity a) {
        ready = false;
        AdSim.play(a, AdSim.view(a, "BD interstitial " + placeId, () -> l.onAdClick(), null),
                l::onADExposed, l::onAdClose);
    }
}
