// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
package com.huawei.hms.ads;

public class AdListener {
    public void onAdClicked() { }
    public void onAdClosed() { }
    public void onAdFailed(int code) { }
    public void onAdImpression() { }
    public void onAdLeave() { }
    public void onAdLoaded() { }
    public void onAdOpened() { }
}
