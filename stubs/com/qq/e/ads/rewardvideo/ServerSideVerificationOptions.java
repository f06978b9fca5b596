// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
package com.qq.e.ads.rewardvideo;

public class ServerSideVerificationOptions {
    public String userId;
    public String customData;

    public static class Builder {
        private final ServerSideVerificationOptions o = new ServerSideVerificationOptions();

        public Builder setUserId(String id) { o.userId = id; return this; }
        public Builder setCustomData(String d) { o.customData = d; return this; }
        public ServerSideVerificationOptions build() { return o; }
    }
}
