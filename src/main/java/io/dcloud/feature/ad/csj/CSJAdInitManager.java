/*
 * A process-wide singleton that gates CSJ SDK start-up, and ad modules call init before every
 * load. Calls reach TTAdSdk.init until one succeeds, and again after the key or the
 * personalisation choice changes. The started flag is set only in the SDK's success callback, so a
 * failed start leaves it false and the next init tries again.
 */
package io.dcloud.feature.ad.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import io.dcloud.common.util.PdrUtil;

/**
 * Starts the CSJ SDK with the app key the host configured (setAppKey) and the personalisation
 * choice; once started, later calls answer success at once.
 */
public class CSJAdInitManager {
    private static final CSJAdInitManager INSTANCE = new CSJAdInitManager();
    private String appKey;
    private boolean personal = true;
    private boolean started;

    public static CSJAdInitManager getInstance() {
        return INSTANCE;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
        // A new key makes the running SDK config out of date, so the next init starts the SDK
        // again with that key.
        started = false;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isAppKeyNull() {
        return PdrUtil.isEmpty(appKey);
    }

    public void setPersonalAd(boolean allow) {
        // Only a real change forces a restart: calling setPersonalAd(true) while personal is
        // already true keeps a started SDK as it is.
        if (personal != allow) {
            started = false;
        }
        personal = allow;
    }

    public void init(Context context, TTAdSdk.InitCallback callback) {
        if (started) {
            callback.success();
            return;
        }
        TTAdSdk.init(context.getApplicationContext(), new TTAdConfig.Builder().appId(appKey).personalRecommend(personal).build(),
                new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {
                        started = true;
                        callback.success();
                    }

                    @Override
                    public void fail(int code, String message) {
                        callback.fail(code, message);
                    }
                });
    }
}
