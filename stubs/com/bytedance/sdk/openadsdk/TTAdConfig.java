// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// The start-up settings: the app id and whether ads may be personalised.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    String appId;
    boolean personal = true;

    /**
     * Only two settings; the CSJ builder has many more.
     */
    public static class Builder {
        private final TTAdConfig c = new TTAdConfig();

        public Builder appId(String id) { c.appId = id; return this; }
        public Builder personalRecommend(boolean b) { c.personal = b; return this; }
        public TTAdConfig build() { return c; }
    }
}
