// Stand-in for the newer ad host (io.dcloud.ads.core): the FullScreenVideoAd format the host shows.
package io.dcloud.ads.core.api;

public interface FullScreenVideoAd {
    void setFullScreenVideoAdInteractionListener(AdLoader.FullScreenVideoAdInteractionListener listener);
    void show(android.app.Activity activity);
}
