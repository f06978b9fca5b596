// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    boolean landscape;

    public static class Builder {
        private final KsVideoPlayConfig c = new KsVideoPlayConfig();

        public Builder showLandscape(boolean b) { c.landscape = b; return this; }
        public KsVideoPlayConfig build() { return c; }
    }
}
