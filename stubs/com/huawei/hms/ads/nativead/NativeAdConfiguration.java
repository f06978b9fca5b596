// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
package com.huawei.hms.ads.nativead;

import com.huawei.hms.ads.AdSize;
import com.huawei.hms.ads.VideoConfiguration;

public class NativeAdConfiguration {
    AdSize size;

    public static class Builder {
        private final NativeAdConfiguration c = new NativeAdConfiguration();

        public Builder setAdSize(AdSize s) { c.size = s; return this; }
        /**
         * These three setters ignore their argument here, unlike HMS.
         */
        public Builder setRequestMultiImages(boolean b) { return this; }
        public Builder setRequestCustomDislikeThisAd(boolean b) { return this; }
        public Builder setVideoConfiguration(VideoConfiguration v) { return this; }
        public NativeAdConfiguration build() { return c; }
    }
}
