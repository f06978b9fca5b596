/*
 * Loads a Baidu splash ad and shows it in the host's container, passing its events on to the
 * host's SplashListener. The SDK is started through BDAdInitManager before each request, and the
 * ad's show count is saved when it appears.
 */
package io.dcloud.feature.ad.bd;

import android.app.Activity;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.gg.AdSplashUtil;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;

/**
 * Baidu splash: loads the splash for the ad id and shows it in the container once loaded.
 */
public class ADBdHandler extends ADBaseHandler {
    @Override
    public void pullSplash(Activity activity, String adpid, ViewGroup container, SplashListener listener) {
        // An empty ad id ends with error -9999 before the SDK is touched.
        if (PdrUtil.isEmpty(adpid)) {
            listener.onError(-9999, activity.getString(R.string.dcloud_ad_error_adpid_null));
            return;
        }
        BDAdInitManager.getInstance().init(activity);
        // A one-element array lets the listener, created before the constructor returns, reach the
        // SplashAd later, since an anonymous class can only capture effectively final locals.
        SplashAd[] splash = new SplashAd[1];
        splash[0] = new SplashAd(activity, adpid, new RequestParameters.Builder().build(), new SplashInteractionListener() {
            @Override
            public void onADLoaded() {
                // Shows the splash only after a successful load, in the container that was passed
                // in.
                splash[0].show(container);
            }

            @Override
            public void onAdFailed(String msg) {
                listener.onError(-9999, msg);
            }

            @Override
            public void onAdPresent() {
                AdSplashUtil.saveADShowCount(adpid, "bd");
                listener.onShow();
            }

            @Override
            public void onAdClick() {
                listener.onClick();
            }

            @Override
            public void onAdDismissed() {
                listener.onClose();
            }
        });
        // load is called after splash[0] is assigned, so onADLoaded can use it.
        splash[0].load();
    }
}
