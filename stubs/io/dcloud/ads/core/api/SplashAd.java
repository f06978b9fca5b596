// Stand-in for the newer ad host (io.dcloud.ads.core): the SplashAd format the host shows.
package io.dcloud.ads.core.api;

public interface SplashAd {
    void setSplashAdInteractionListener(AdLoader.SplashAdInteractionListener listener);
    void showIn(android.view.ViewGroup container);
}
