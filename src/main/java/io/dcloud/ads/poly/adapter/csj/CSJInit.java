/*
 * A single shared instance that starts the CSJ ad SDK and remembers the app id of its last
 * successful start. A call skips the start only when its id matches that one and the SDK reports
 * success. Otherwise it starts again and passes the outcome to the caller's callback.
 */
package io.dcloud.ads.poly.adapter.csj;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Starts the CSJ SDK with the app id once; later calls with that id answer success at once.
 */
public class CSJInit {
    private static final CSJInit INSTANCE = new CSJInit();
    private String startedAppId;

    public static CSJInit getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String appId, TTAdSdk.InitCallback callback) {
        // A null appId never takes this shortcut, so it always reaches TTAdSdk.init.
        if (appId != null && appId.equals(startedAppId) && TTAdSdk.isInitSuccess()) {
            callback.success();
            return;
        }
        TTAdSdk.init(activity.getApplicationContext(), new TTAdConfig.Builder().appId(appId).build(),
                new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        // The id is stored only on success, so a failed start is tried again on
                        // the next call.
                        startedAppId = appId;
                        callback.success();
                    }

                    @Override
                    public void fail(int code, String message) {
                        callback.fail(code, message);
                    }
                });
    }
}
