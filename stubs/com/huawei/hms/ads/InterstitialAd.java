// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
// An interstitial: loads for a well-formed ad id; show plays opened, impression, click (when
// tapped) and closed.
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;

import adsim.AdSim;

public class InterstitialAd {
    private String adId;
    private AdListener l;
    private boolean loaded;

    public InterstitialAd(Context context) { }
    public void setAdId(String id) { adId = id; }
    public void setAdListener(AdListener l) { this.l = l; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdParam param) {
        int code = HwAds.refusal("interstitial", adId);
        AdSim.post(() -> {
            if (code >= 0) {
                l.onAdFailed(code);
            } else {
                loaded = true;
                l.onAdLoaded();
            }
        });
    }

    public void show(Activity a) {
        loaded = false;
        // A tap reports only onAdClicked; onAdLeave never comes here, whereas HMS calls it when a
        // click leaves the app.
        AdSim.play(a, AdSim.view(a, "HW interstitial " + adId, l::onAdClicked, null),
                () -> { l.onAdOpened(); l.onAdImpression(); }, l::onAdClosed);
    }
}
