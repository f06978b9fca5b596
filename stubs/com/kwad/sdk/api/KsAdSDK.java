// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
// Start-up with the app id; loads before it fail.
package com.kwad.sdk.api;

import android.content.Context;

import adsim.AdSim;

public class KsAdSDK {
    static String appId;
    private static final KsLoadManager MANAGER = new KsLoadManager();

    public static void init(Context context, String appId) {
        AdSim.report("ks init appId=" + appId);
        if (AdSim.wellFormed(appId)) KsAdSDK.appId = appId;
    }

    public static KsLoadManager getLoadManager() {
        return MANAGER;
    }
}
