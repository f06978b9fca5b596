// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
package com.kwad.sdk.api;

import java.util.Map;

public class KsScene {
    long posId;
    int adNum = 1;
    Map<String, String> rewardExtra;

    @Override
    public String toString() {
        return "posId=" + posId + " adNum=" + adNum + " rewardCallbackExtraData=" + rewardExtra;
    }

    public static class Builder {
        private final KsScene s = new KsScene();

        public Builder(long posId) { s.posId = posId; }
        public Builder adNum(int n) { s.adNum = n; return this; }
        public Builder rewardCallbackExtraData(Map<String, String> m) { s.rewardExtra = m; return this; }
        public KsScene build() { return s; }
    }
}
