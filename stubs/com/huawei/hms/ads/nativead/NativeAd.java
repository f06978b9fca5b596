// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
// A native ad: its texts; a NativeView it is set on reports impression and clicks to the
// loader's ad listener.
package com.huawei.hms.ads.nativead;

import com.huawei.hms.ads.AdListener;

public class NativeAd {
    public interface NativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final String adId;
    final AdListener listener;
    DislikeAdListener dislike;

    NativeAd(String adId, AdListener listener) {
        this.adId = adId;
        this.listener = listener;
    }

    /**
     * Nothing in this stub calls it, whereas HMS calls it when the user dislikes the ad.
     */
    public void setDislikeAdListener(DislikeAdListener l) { dislike = l; }
    public String getTitle() { return "HW native " + adId; }
    public String getDescription() { return "Native ad of " + adId; }
}
