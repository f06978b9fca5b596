/*
 * A single shared instance that holds the Baidu app key and whether the SDK has been started with
 * it. setAppKey should come before init, and a new key clears the flag so the next init starts the
 * SDK with that key.
 */
package io.dcloud.feature.ad.bd;

import android.app.Activity;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;

/**
 * Starts the Baidu SDK once with the app key the host configured (setAppKey), and passes on
 * whether ads may be personalised.
 */
public class BDAdInitManager {
    private static final BDAdInitManager INSTANCE = new BDAdInitManager();
    private String appKey;
    private boolean started;

    public static BDAdInitManager getInstance() {
        return INSTANCE;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
        started = false;
    }

    public String getAppKey() {
        return appKey;
    }

    public void init(Activity activity) {
        // Only the first init after each setAppKey builds and runs the config.
        if (!started) {
            new BDAdConfig.Builder().setAppsid(appKey).build(activity.getApplicationContext()).init();
            started = true;
        }
    }

    public void setPersonalAd(boolean allow) {
        // Inverts the flag: allowing personal ads means not limiting them.
        MobadsPermissionSettings.setLimitPersonalAds(!allow);
    }
}
