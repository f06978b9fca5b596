/*
 * A single shared instance that starts the GDT SDK and skips later calls with the same app id.
 */
package io.dcloud.ads.poly.adapter.gdt;

import android.app.Activity;

import com.qq.e.comm.managers.GDTAdSdk;

/**
 * Starts the GDT SDK with the app id, once per app id.
 */
public class GDTInit {
    private static final GDTInit INSTANCE = new GDTInit();
    private String startedAppId;

    public static GDTInit getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String appId) {
        if (appId != null && appId.equals(startedAppId)) {
            return;
        }
        GDTAdSdk.init(activity.getApplicationContext(), appId);
        // Stored right after init without waiting for a result; a different id starts the SDK
        // again, and null never matches, so it always runs again.
        startedAppId = appId;
    }
}
