// Stand-in for the newer ad host (io.dcloud.ads.core): the ad formats a slot can have.
package io.dcloud.ads.core.util;

public class AdType {
    public static final int AD_SPLASH = 1;
    public static final int AD_REWARD = 2;
    public static final int AD_FULL_SCREEN = 3;
    public static final int AD_INTERSTITIAL = 4;
    public static final int AD_FEED = 5;
    public static final int AD_DRAW = 6;
}
