/*
 * Loads and shows a full-screen video ad from the ad SDK and serves it both as a full-screen video
 * ad and as an interstitial; both roles share one listener field. init only stores the app id.
 * load initialises the SDK through CSJInit and, on success, requests a single ad for the slot id.
 * The ad counts as loaded only when the SDK reports it cached; at that point this object becomes
 * its interaction listener and loadSuccess is called. show then plays it on the main thread, or
 * reports an error code when the ad was already shown, has expired or never arrived.
 */
package io.dcloud.ads.poly.adapter.csj;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.FullScreenVideoAd;
import io.dcloud.ads.core.api.InterstitialAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;
import io.dcloud.ads.core.util.MainHandlerUtil;

public class CSJFullScreenVideoAd extends BaseAdLoader implements
        FullScreenVideoAd, InterstitialAd, TTAdNative.FullScreenVideoAdListener,
        TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    /**
     * Set by init and read only by load, so init must come before load.
     */
    public String appId;
    /**
     * Stays null until onFullScreenVideoCached(ad) delivers a non-null ad.
     */
    public TTFullScreenVideoAd videoAd;

    public CSJFullScreenVideoAd(DCloudAdSlot slot, Activity activity) {
        super(slot, activity);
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
        // Valid only while an ad is cached, its expiration timestamp minus 1000 is above
        // System.currentTimeMillis(), and it has not been shown.
        return videoAd != null
                && videoAd.getExpirationTimestamp() - 1000 > System.currentTimeMillis() && !isShow();
    }

    @Override
    public void load() {
        CSJInit.getInstance().init(getActivity(), appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(getActivity());
                // Orientation 1 is passed through as 1, and every other value, for example 0 or 2,
                // becomes 2.
                AdSlot slot = new AdSlot.Builder()
                        .setAdCount(1)
                        .setCodeId(getSlotId())
                        .setOrientation(getSlot().getOrientation() == 1 ? 1 : 2)
                        .setExpressViewAcceptedSize(500, 500)
                        .setSupportDeepLink(true)
                        .build();
                // The load timer starts only after SDK initialisation succeeds, so the time spent
                // initialising is not counted.
                startLoadTime();
                ttAdNative.loadFullScreenVideoAd(slot, CSJFullScreenVideoAd.this);
            }

            @Override
            public void fail(int code, String message) {
                loadFail(code, message);
            }
        });
    }

    @Override
    public void show(@NonNull Activity context) {
        // Being already shown is checked first, so a shown ad reports -5006 even if it has also
        // expired.
        if (isShow()) {
            if (listener != null) {
                listener.onShowError(-5006, AdErrorUtil.getErrorMsg(-5006));
            }
        } else if (videoAd != null) {
            // This compares the raw expiry, while isValid subtracts 1000 ms. An ad expiring 500 ms
            // from now therefore fails isValid but is still played here.
            if (videoAd.getExpirationTimestamp() > System.currentTimeMillis()) {
                MainHandlerUtil.getMainHandler().post(() -> videoAd.showFullScreenVideoAd(context));
            } else if (listener != null) {
                listener.onShowError(-5008,
                        AdErrorUtil.getErrorMsg(-5008));
            }
        } else if (listener != null) {
            listener.onShowError(-5008, AdErrorUtil.getErrorMsg(
                    -5008));
        }
    }

    @Override
    public void onError(int code, String msg) {
        loadFail(code, msg);
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {

    }

    @Override
    public void onFullScreenVideoCached() {
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
        if (ad != null) {
            this.videoAd = ad;
            videoAd.setFullScreenVideoAdInteractionListener(this);
            loadSuccess();
        } else {
            // A cached callback without an ad counts as a failed load rather than leaving videoAd
            // unset.
            loadFail(-20001, AdErrorUtil.getErrorMsg(200000));
        }
    }

    /**
     * Both setters below write this single field, so whichever was called last receives all
     * events.
     */
    public AdLoader.VideoAdInteractionListener listener;

    @Override
    public void onAdShow() {
        // Marking the ad as shown makes isValid false and makes any later show call report -5006.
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
    public void onSkippedVideo() {
        if (listener != null) {
            listener.onSkip();
        }
    }

    @Override
    public void setFullScreenVideoAdInteractionListener(
            io.dcloud.ads.core.api.AdLoader.FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setInterstitialAdListener(
            io.dcloud.ads.core.api.AdLoader.InterstitialAdListener listener) {
        this.listener = listener;
    }
}
