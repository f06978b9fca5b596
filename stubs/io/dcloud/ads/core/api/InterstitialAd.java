// Stand-in for the newer ad host (io.dcloud.ads.core): the InterstitialAd format the host shows.
package io.dcloud.ads.core.api;

public interface InterstitialAd {
    void setInterstitialAdListener(AdLoader.InterstitialAdListener listener);
    void show(android.app.Activity activity);
}
