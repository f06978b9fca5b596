// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
package com.baidu.mobads.sdk.api;

public interface SplashInteractionListener {
    void onADLoaded();
    void onAdFailed(String msg);
    void onAdPresent();
    void onAdClick();
    void onAdDismissed();
}
