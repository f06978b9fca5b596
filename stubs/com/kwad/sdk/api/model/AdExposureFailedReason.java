// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
package com.kwad.sdk.api.model;

public class AdExposureFailedReason {
    public int winEcpm;
}
