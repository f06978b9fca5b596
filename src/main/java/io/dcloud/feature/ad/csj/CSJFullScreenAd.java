/*
 * Drives one CSJ full-screen video through the state shared in CSJVideoModule. loadReward resets
 * that state, makes sure the SDK is started, then asks the SDK for one ad. The SDK answers through
 * this object's listener methods, which store the ad and pass on to loaded, fail, shown, clicked
 * and closed. showReward plays the stored ad only after canShow has checked that it exists and has
 * not expired.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;
import android.content.res.Configuration;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import io.dcloud.feature.ad.IADBaseModule;

import org.json.JSONObject;

/**
 * CSJ full-screen video: loads it for the ad id, reports load once cached, and on show click and
 * close (true when the video played to its end).
 */
public class CSJFullScreenAd extends CSJVideoModule
        implements TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    public TTFullScreenVideoAd videoAd;

    public CSJFullScreenAd(String adpid, JSONObject options, Activity activity) {
        // The ad id comes later with loadReward; this type reports tid 130 in its statistics and
        // in getResult.
        this(options, activity, "130");
    }

    CSJFullScreenAd(JSONObject options, Activity activity, String tid) {
        super(options, activity, tid);
    }

    @Override
    public void loadReward(String adpid, String dcloudAdid, JSONObject extra, IADBaseModule.RewardResultListener listener) {
        // The previous ad is dropped first, so a showReward during the new load reports load-first
        // instead of playing the old ad.
        videoAd = null;
        if (!start(adpid, dcloudAdid, listener)) {
            return;
        }
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(adpid)
                .setAdCount(1)
                .setSupportDeepLink(true)
                .setOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1)
                .build();
        CSJAdInitManager.getInstance().init(activity, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // The load clock starts only once the SDK is running, so SDK start-up time is not
                // counted, and a start failure reports a load time of 0.
                loadTime = System.currentTimeMillis();
                TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(slot, CSJFullScreenAd.this);
            }

            @Override
            public void fail(int code, String message) {
                CSJFullScreenAd.this.fail(code, message);
            }
        });
    }

    @Override
    public void showReward() {
        if (canShow(videoAd, videoAd == null ? 0 : videoAd.getExpirationTimestamp())) {
            videoAd.showFullScreenVideoAd(activity);
        }
    }

    @Override
    public void destroyReward() {
        videoAd = null;
    }

    @Override
    public void onError(int code, String message) {
        fail(code, message);
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
    }

    @Override
    public void onFullScreenVideoCached() {
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
        // onFullScreenVideoAdLoad keeps nothing, so videoAd stays null until this callback and
        // showReward reports load-first.
        videoAd = ad;
        ad.setFullScreenVideoAdInteractionListener(this);
        loaded();
    }

    @Override
    public void onAdShow() {
        shown();
    }

    @Override
    public void onAdVideoBarClick() {
        clicked();
    }

    @Override
    public void onAdClose() {
        closed();
    }

    @Override
    public void onVideoComplete() {
        // A skipped video never sets this flag, so closing after a skip reports close(false).
        isEnd = true;
    }

    @Override
    public void onSkippedVideo() {
    }
}
