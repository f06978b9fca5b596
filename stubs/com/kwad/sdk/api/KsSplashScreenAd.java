// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
// A splash: its view reports the show start once on screen, a click when tapped, the end after.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import adsim.AdSim;

public class KsSplashScreenAd {
    public interface SplashScreenAdInteractionListener {
        void onAdClicked();
        void onAdShowError(int code, String extra);
        void onAdShowStart();
        void onAdShowEnd();
        void onSkippedAd();
        void onDownloadTipsDialogShow();
        void onDownloadTipsDialogDismiss();
        void onDownloadTipsDialogCancel();
    }

    private final KsScene scene;
    private final long expires = System.currentTimeMillis() + AdSim.lifetimeMs;

    KsSplashScreenAd(KsScene scene) {
        this.scene = scene;
    }

    public boolean isAdEnable() { return System.currentTimeMillis() < expires; }
    public int getECPM() { return AdSim.ecpm; }
    public void setBidEcpm(int ecpm) { AdSim.report("ks bid ecpm " + ecpm); }
    public void reportAdExposureFailed(int reason, AdExposureFailedReason r) { AdSim.report("ks exposure failed " + reason + " winEcpm " + r.winEcpm); }

    public View getView(Context context, SplashScreenAdInteractionListener l) {
        View v = AdSim.view(context, "KS splash " + scene.posId, l::onAdClicked, null);
        AdSim.onAttach(v, () -> {
            l.onAdShowStart();
            // Here the splash is removed and ends right after it shows, with no countdown or skip;
            // the Kuaishou splash stays up for some seconds.
            AdSim.post(() -> {
                ((ViewGroup) v.getParent()).removeView(v);
                l.onAdShowEnd();
            });
        });
        return v;
    }
}
