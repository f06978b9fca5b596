// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
// Loads one native ad for a well-formed ad id, telling the loaded listener and the ad listener.
package com.huawei.hms.ads.nativead;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;

import android.content.Context;

import adsim.AdSim;

public class NativeAdLoader {
    private final Builder b;

    private NativeAdLoader(Builder b) {
        this.b = b;
    }

    public void loadAd(AdParam param) {
        String size = b.config == null || b.config.size == null ? "" : " width=" + b.config.size.width;
        int code = HwAds.refusal("native" + size, b.adId);
        AdSim.post(() -> {
            if (code >= 0) {
                b.adListener.onAdFailed(code);
            } else {
                b.loaded.onNativeAdLoaded(new NativeAd(b.adId, b.adListener));
                b.adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        final String adId;
        NativeAdConfiguration config;
        NativeAd.NativeAdLoadedListener loaded;
        AdListener adListener = new AdListener();

        public Builder(Context context, String adId) { this.adId = adId; }
        public Builder setNativeAdOptions(NativeAdConfiguration c) { config = c; return this; }
        public Builder setNativeAdLoadedListener(NativeAd.NativeAdLoadedListener l) { loaded = l; return this; }
        public Builder setAdListener(AdListener l) { adListener = l; return this; }
        public NativeAdLoader build() { return new NativeAdLoader(this); }
    }
}
