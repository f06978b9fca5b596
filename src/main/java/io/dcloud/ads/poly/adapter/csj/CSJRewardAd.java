/*
 * Loads and shows a rewarded video ad from the ad SDK and relays its playback and reward callbacks
 * to a RewardVideoAdInteractionListener. load builds the slot request first, adding the slot's
 * extra as media extra and its user id only when they are non-empty. It then starts the load
 * timer, initialises the SDK through CSJInit and sends the request once that succeeds. The ad is
 * kept when the SDK reports it cached, and show plays it only while isValid holds. Reward
 * verification reaches the listener as a small JSON object holding the provider and the SDK's
 * validity flag.
 */
package io.dcloud.ads.poly.adapter.csj;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.RewardVideoAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CSJRewardAd extends BaseAdLoader implements RewardVideoAd,
        TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {

    /**
     * Filled by onRewardVideoCached(ad). destroy only drops this reference, after which isValid is
     * false.
     */
    public TTRewardVideoAd rewardVideoAd;
    public String appId;

    public CSJRewardAd(DCloudAdSlot slot, Activity activity) {
        super(slot, activity);
    }

    @Override
    public void destroy() {
        if (rewardVideoAd != null) {
            rewardVideoAd = null;
        }
    }

    @Override
    public String getType() {
        return "csj";
    }

    @Override
    public void init(Activity activity, String appId, String AppSecret) {
        this.appId = appId;
    }

    @Override
    public boolean isValid() {
        // Unlike the full-screen loader there is no 1000 ms margin, so an ad expiring in 500 ms
        // still counts as valid.
        return rewardVideoAd != null && rewardVideoAd.getExpirationTimestamp()
                > System.currentTimeMillis() && !isShow();
    }

    @Override
    public void load() {
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(getActivity());
        // The user id starts as an empty string and is replaced below only when the slot carries a
        // non-empty one.
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(getSlotId())
                .setSupportDeepLink(true)
                .setUserID("")
                .setImageAcceptedSize(1080, 1920)
                .setExpressViewAcceptedSize(720, 1280)
                .setOrientation(getSlot().getOrientation() == 1 ? 1 : 2);
        if (!TextUtils.isEmpty(getSlot().getExtra())) {
            builder.setMediaExtra(getSlot().getExtra());
        }
        if (!TextUtils.isEmpty(getSlot().getUserId())) {
            builder.setUserID(getSlot().getUserId());
        }
        // The timer starts before SDK initialisation, so the measured load time includes
        // initialising.
        startLoadTime();
        CSJInit.getInstance().init(getActivity(), appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // builder.build() runs only after init succeeds, so every field set above is
                // already in place.
                ttAdNative.loadRewardVideoAd(builder.build(), CSJRewardAd.this);
            }

            @Override
            public void fail(int code, String message) {
                loadFail(code, message);
            }
        });
    }

    @Override
    public void show(@NonNull Activity context) {
        // Checks run in order: already shown gives -5006, a null context gives -5014, and an
        // invalid or missing ad gives -5008.
        if (isShow()) {
            if (listener != null) {
                listener.onShowError(-5006, AdErrorUtil.getErrorMsg(-5006));
            }
        } else if (context != null) {
            if (isValid()) {
                // Called on the caller's thread directly, with no post to the main handler as the
                // other loaders use.
                rewardVideoAd.showRewardVideoAd(context);
            } else if (listener != null) {
                listener.onShowError(-5008,
                        AdErrorUtil.getErrorMsg(-5008));
            }
        } else if (listener != null) {
            listener.onShowError(-5014, AdErrorUtil.getErrorMsg(
                    -5014));
        }
    }

    @Override
    public void onError(int code, String msg) {
        loadFail(code, msg);
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
    }

    @Override
    public void onRewardVideoCached() {
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
        this.rewardVideoAd = ad;
        rewardVideoAd.setRewardAdInteractionListener(this);
        loadSuccess();
    }

    public AdLoader.RewardVideoAdInteractionListener listener;

    @Override
    public void onAdShow() {
        setShow();
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void onAdVideoBarClick() {
        setClick();
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onAdClose() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onVideoComplete() {
        if (listener != null) {
            listener.onVideoPlayEnd();
        }
    }

    @Override
    public void onVideoError() {
        if (listener != null) {
            listener.onShowError(-5100,
                    AdErrorUtil.getErrorMsg(-5100));
        }
    }

    @Override
    public void onRewardVerify(boolean isValid, int rewardAmount, String rewardName, int code,
                               String msg) {
        if (listener != null) {
            // Only the provider and the SDK's validity flag go into the object; the amount, name,
            // code and message are not forwarded. A JSONException is ignored, so the listener
            // still receives whatever was put before it.
            JSONObject object = new JSONObject();
            try {
                object.put("provider", getType());
                object.put("isValid", isValid);
            } catch (JSONException e) {
            }
            listener.onReward(object);
        }
    }

    @Override
    public void onSkippedVideo() {
        if (listener != null) {
            listener.onSkip();
        }
    }

    @Override
    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle bundle) {
    }

    @Override
    public void setRewardVideoAdInteractionListener(
            AdLoader.RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }
}
