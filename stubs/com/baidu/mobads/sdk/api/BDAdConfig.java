// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
// Start-up with the app sid; loads before it, or for an empty or malformed place id, fail.
package com.baidu.mobads.sdk.api;

import android.content.Context;

import adsim.AdSim;

public class BDAdConfig {
    static String appsid;
    private String sid;

    public void init() {
        AdSim.report("bd init appsid=" + sid);
        if (AdSim.wellFormed(sid)) appsid = sid;
    }

    /** Null when a load may go on, else the message it fails with (code 1040001 when not started, 1040002 for the id). */
    static String refusal(String kind, String placeId) {
        AdSim.report("bd load " + kind + " placeId=" + placeId);
        if (appsid == null) return "sdk not initialised";
        if (!AdSim.wellFormed(placeId)) return "place id invalid: " + placeId;
        return null;
    }

    static int code(String refusal) {
        return appsid == null ? 1040001 : 1040002;
    }

    public static class Builder {
        private final BDAdConfig c = new BDAdConfig();

        public Builder setAppsid(String sid) { c.sid = sid; return this; }
        public BDAdConfig build(Context context) { return c; }
    }
}
