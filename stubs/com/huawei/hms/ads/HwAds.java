// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
// Start-up; a load for an empty or malformed ad id fails with 1 (invalid request).
package com.huawei.hms.ads;

import android.content.Context;

import adsim.AdSim;

public class HwAds {
    static boolean nonPersonal;

    /**
     * Only reports the call, whereas HwAds.init sets up the HMS Ads kit.
     */
    public static void init(Context context) {
        AdSim.report("hw init");
    }

    public static void setNonPersonalizedAd(boolean nonPersonalized) {
        nonPersonal = nonPersonalized;
    }

    /** -1 when a load may go on, else the error code it fails with. */
    public static int refusal(String kind, String adId) {
        AdSim.report("hw load " + kind + " adId=" + adId + " nonPersonalized=" + nonPersonal);
        return AdSim.wellFormed(adId) ? -1 : 1;
    }
}
