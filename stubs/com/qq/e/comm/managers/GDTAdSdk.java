// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// Start-up with the app id; loads before it, or for an empty or malformed position id, fail.
package com.qq.e.comm.managers;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import adsim.AdSim;

public class GDTAdSdk {
    static String appId;

    public static void init(Context context, String appId) {
        AdSim.report("gdt init appId=" + appId);
        if (AdSim.wellFormed(appId)) GDTAdSdk.appId = appId;
    }

    /** Null when a load of posId may go on, else the error it ends with. */
    public static AdError refusal(String kind, String posId) {
        AdSim.report("gdt load " + kind + " posId=" + posId);
        if (appId == null) return new AdError(2003, "sdk not initialised");
        if (!AdSim.wellFormed(posId)) return new AdError(4001, "position id invalid: " + posId);
        return null;
    }
}
