// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
package com.qq.e.ads.cfg;

public class VideoOption {
    public boolean autoPlayMuted = true;
    public boolean detailPageMuted;
    public boolean userControl;

    public static class Builder {
        private final VideoOption o = new VideoOption();

        public Builder setAutoPlayMuted(boolean b) { o.autoPlayMuted = b; return this; }
        public Builder setDetailPageMuted(boolean b) { o.detailPageMuted = b; return this; }
        public Builder setEnableUserControl(boolean b) { o.userControl = b; return this; }
        public VideoOption build() { return o; }
    }
}
