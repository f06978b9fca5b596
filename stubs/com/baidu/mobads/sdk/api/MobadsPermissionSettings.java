// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
package com.baidu.mobads.sdk.api;

import adsim.AdSim;

public class MobadsPermissionSettings {
    /**
     * This stub only logs the choice; the Baidu SDK applies it to its ad requests.
     */
    public static void setLimitPersonalAds(boolean limit) {
        AdSim.report("bd limit personal ads " + limit);
    }
}
