/*
 * Reuses CSJFullScreenAd's load and show flow unchanged; only the tid reported with statistics and
 * getResult differs, 128 instead of 130.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;

import org.json.JSONObject;

/**
 * CSJ's newer interstitial: a full-screen video ad loaded for an interstitial slot.
 */
public class CSJInterstitialADNew extends CSJFullScreenAd {
    public CSJInterstitialADNew(String adpid, JSONObject options, Activity activity) {
        super(options, activity, "128");
    }
}
