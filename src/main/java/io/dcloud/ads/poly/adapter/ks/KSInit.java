/*
 * A single shared instance that starts KsAdSDK and skips repeat calls with the app id it last
 * used.
 */
package io.dcloud.ads.poly.adapter.ks;

import android.app.Activity;

import com.kwad.sdk.api.KsAdSDK;

/**
 * Starts the Kuaishou SDK with the app id, once per app id.
 */
public class KSInit {
    private static final KSInit INSTANCE = new KSInit();
    private String startedAppId;

    public static KSInit getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String appId) {
        if (appId != null && appId.equals(startedAppId)) {
            return;
        }
        KsAdSDK.init(activity.getApplicationContext(), appId);
        // Stored once init returns; a new id starts the SDK again, and a null id never matches, so
        // it always runs again.
        startedAppId = appId;
    }
}
