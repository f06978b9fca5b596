/*
 * A process-wide singleton around HwAds. init starts the kit with the application context, and
 * only on the first call. setPersonalAd passes its flag, inverted, straight to the kit on every
 * call, whether or not the kit has started.
 */
package io.dcloud.feature.ad.hw;

import android.app.Activity;

import com.huawei.hms.ads.HwAds;

/**
 * Starts the Huawei ads kit once; keeps the app key the host configured (setAppKey) and passes on
 * whether ads may be personalised.
 */
public class HwAdInitManager {
    private static final HwAdInitManager INSTANCE = new HwAdInitManager();
    private String appKey;
    private boolean started;

    public static HwAdInitManager getInstance() {
        return INSTANCE;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void init(Activity activity) {
        if (!started) {
            HwAds.init(activity.getApplicationContext());
            started = true;
        }
    }

    public void setPersonalAd(boolean allow) {
        // Passing allow as true turns non-personalised ads off.
        HwAds.setNonPersonalizedAd(!allow);
    }
}
