// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
package com.huawei.hms.ads;

public class VideoConfiguration {
    public static class Builder {
        /**
         * Arguments are ignored here, unlike HMS.
         */
        public Builder setStartMuted(boolean b) { return this; }
        public Builder setClickToFullScreenRequested(boolean b) { return this; }
        public VideoConfiguration build() { return new VideoConfiguration(); }
    }
}
