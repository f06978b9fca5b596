/*
 * Reward-video adapter for CSJ built on CSJVideoModule's shared state and callbacks (start,
 * canShow, loaded, shown, clicked, closed, fail, listener, isEnd). loadReward builds the request
 * slot and starts the SDK; on success it requests the video with this object as load listener. The
 * ad is kept and reported loaded only once cached, when this object also becomes its interaction
 * listener. showReward then plays it if canShow allows, and the later events map to the base
 * callbacks.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import io.dcloud.feature.ad.IADBaseModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CSJ reward video: loads it for the ad id with the options' userId and extra, reports load once
 * the video is cached, and on show click, verify ({"provider":"csj","isValid":...}) and close.
 */
public class ADCSJRewardModule extends CSJVideoModule
        implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {
    public TTRewardVideoAd rewardVideoAd;

    public ADCSJRewardModule(String adid, JSONObject options, Activity activity) {
        super(options, activity, "89");
    }

    @Override
    public void loadReward(String adpid, String dcloudAdid, JSONObject extra, IADBaseModule.RewardResultListener listener) {
        // Clears any earlier ad first, so showReward cannot play a stale one while this load runs.
        rewardVideoAd = null;
        // start decides whether loading may go on; when it returns false, nothing is requested.
        if (!start(adpid, dcloudAdid, listener)) {
            return;
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(adpid)
                .setSupportDeepLink(true)
                .setOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
        // urlCallback comes from the base; userId and extra are copied into the slot only when
        // present.
        if (urlCallback != null) {
            if (urlCallback.has("userId")) {
                builder.setUserID(urlCallback.optString("userId"));
            }
            if (urlCallback.has("extra")) {
                builder.setMediaExtra(urlCallback.optString("extra"));
            }
        }
        CSJAdInitManager.getInstance().init(activity, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // loadTime is set just before the request is sent, once the SDK is ready.
                loadTime = System.currentTimeMillis();
                TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(builder.build(), ADCSJRewardModule.this);
            }

            @Override
            public void fail(int code, String message) {
                ADCSJRewardModule.this.fail(code, message);
            }
        });
    }

    @Override
    public void showReward() {
        // Passes 0 as the expiry when no ad is held, and canShow decides from that whether to
        // play.
        if (canShow(rewardVideoAd, rewardVideoAd == null ? 0 : rewardVideoAd.getExpirationTimestamp())) {
            rewardVideoAd.showRewardVideoAd(activity);
        }
    }

    @Override
    public void destroyReward() {
        rewardVideoAd = null;
    }

    @Override
    public void onError(int code, String message) {
        fail(code, message);
    }

    /**
     * The plain load callback is ignored; the ad is taken only from the cached callback.
     */
    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
    }

    @Override
    public void onRewardVideoCached() {
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
        // Setting the interaction listener before loaded() routes this ad's show, click, close and
        // verify events to this object.
        rewardVideoAd = ad;
        ad.setRewardAdInteractionListener(this);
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
        // Marks that the video played through; nothing here clears it.
        isEnd = true;
    }

    @Override
    public void onVideoError() {
        if (listener != null) {
            listener.error(-5100, "video error", true);
        }
    }

    @Override
    public void onRewardVerify(boolean isValid, int amount, String name, int code, String msg) {
        // Once true, isEnd stays true even if a later verify reports invalid.
        isEnd = isEnd || isValid;
        if (listener != null) {
            JSONObject result = new JSONObject();
            try {
                // Only provider (AD_TAG) and isValid go into the payload; amount, name, code and
                // msg are not passed on.
                result.put("provider", AD_TAG);
                result.put("isValid", isValid);
            } catch (JSONException e) {
            }
            listener.verify(result.toString());
        }
    }

    @Override
    public void onSkippedVideo() {
    }

    @Override
    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle bundle) {
    }
}
