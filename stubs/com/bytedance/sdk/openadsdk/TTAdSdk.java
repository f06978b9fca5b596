// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// Start-up: an app id of letters and digits starts the SDK; loads before that fail.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import adsim.AdSim;

public class TTAdSdk {
    public interface InitCallback {
        void success();
        void fail(int code, String message);
    }

    static String appId;
    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        AdSim.report("csj init appId=" + config.appId + " personal=" + config.personal);
        if (AdSim.wellFormed(config.appId)) {
            appId = config.appId;
            AdSim.post(callback::success);
        } else {
            AdSim.post(() -> callback.fail(4000, "app id invalid: " + config.appId));
        }
    }

    public static boolean isInitSuccess() {
        return appId != null;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
