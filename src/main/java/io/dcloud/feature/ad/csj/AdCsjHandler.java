/*
 * Loads a CSJ splash ad and puts its view into the host's container, passing outcomes to the
 * SplashListener. It checks the ad id and app key, starts the SDK through CSJAdInitManager, and
 * builds the request only in the success callback, so loading never begins before the SDK is
 * ready. Load errors, timeouts and start failures all reach onError.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.gg.AdSplashUtil;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;

/**
 * CSJ splash: starts the SDK, loads the splash for the ad id at the container's size and shows
 * it there. Skip and time-over both close it.
 */
public class AdCsjHandler extends ADBaseHandler {
    @Override
    public void pullSplash(Activity activity, String adpid, ViewGroup container, SplashListener listener) {
        // A missing app key fails with the same error as an empty ad id, before the SDK is
        // started.
        if (PdrUtil.isEmpty(adpid) || CSJAdInitManager.getInstance().isAppKeyNull()) {
            listener.onError(-9999, activity.getString(R.string.dcloud_ad_error_adpid_null));
            return;
        }
        CSJAdInitManager.getInstance().init(activity, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                AdSlot slot = new AdSlot.Builder()
                        .setCodeId(adpid)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(container.getWidth() > 0 ? container.getWidth() : activity.getResources().getDisplayMetrics().widthPixels,
                                container.getHeight() > 0 ? container.getHeight() : activity.getResources().getDisplayMetrics().heightPixels)
                        .build();
                TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, new TTAdNative.SplashAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        listener.onError(code, message);
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout is reported as -603 with the message "timeout".
                        listener.onError(-603, "timeout");
                    }

                    @Override
                    public void onSplashAdLoad(TTSplashAd ad) {
                        // Show saves the count under adpid and then forwards the event; skip and
                        // time-over both map to onClose, so the host sees a single close either
                        // way.
                        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                                listener.onClick();
                            }

                            @Override
                            public void onAdShow(View view, int type) {
                                AdSplashUtil.saveADShowCount(adpid, "csj");
                                listener.onShow();
                            }

                            @Override
                            public void onAdSkip() {
                                listener.onClose();
                            }

                            @Override
                            public void onAdTimeOver() {
                                listener.onClose();
                            }
                        });
                        // The splash view is added with the container's default layout params.
                        container.addView(ad.getSplashView());
                    }
                });
            }

            @Override
            public void fail(int code, String message) {
                listener.onError(code, message);
            }
        });
    }
}
