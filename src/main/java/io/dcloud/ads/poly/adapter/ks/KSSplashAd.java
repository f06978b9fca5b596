/*
 * Adapts the kwad SDK's splash screen ad to the DCloud splash contract. load() turns the slot id
 * into a KsScene and requests a splash ad, the SDK returns it to onSplashScreenAdLoad, and
 * showIn() places the ad's view inside a container supplied by the caller. Because this object is
 * passed as the view's interaction listener, show, click, skip and end events come back here and
 * are passed to the listener from setSplashAdInteractionListener. Bidding results are reported
 * back to the stored ad.
 */
package io.dcloud.ads.poly.adapter.ks;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.SplashAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;
import io.dcloud.ads.core.util.MainHandlerUtil;

public class KSSplashAd extends BaseAdLoader implements SplashAd, KsLoadManager.SplashScreenAdListener, KsSplashScreenAd.SplashScreenAdInteractionListener {


    public KsSplashScreenAd splashScreenAd;
    public AdLoader.SplashAdInteractionListener splashInteractionListener;

    public KSSplashAd(DCloudAdSlot adSlot, Activity act) {
        super(adSlot, act);
    }


    @Override
    public void init(Activity act, String appId, String secret) {
        KSInit.getInstance().init(act, appId);
    }

    @Override
    public String getType() {
        return "ks";
    }

    @Override
    public boolean isValid() {
        // Unlike the reward adapter, validity here depends only on the ad being loaded and enabled
        // by the SDK, not on whether it was already shown.
        return splashScreenAd != null && splashScreenAd.isAdEnable();
    }

    @Override
    public void load() {
        // A null or non-numeric slot id makes parseLong throw, which leaves pos at 0 and fails the
        // load; "12345" loads with position 12345.
        long pos = 0;
        try {
            pos = Long.parseLong(getSlotId());
        } catch (Exception e) {

        }
        if (pos == 0) {
            loadFail(-9999, "");
            return;
        }
        // startLoadTime is reached only after the id is accepted, so rejected ids skip it.
        startLoadTime();
        KsScene.Builder builder = new KsScene.Builder(pos);
        KsScene ksScene = builder.build();
        KsAdSDK.getLoadManager().loadSplashScreenAd(ksScene, this);
    }


    @Override
    public void setSplashAdInteractionListener(AdLoader.SplashAdInteractionListener listener) {
        this.splashInteractionListener = listener;
    }

    @Override
    public void showIn(@NonNull ViewGroup container) {

        // Both checks run on the caller's thread and report through the listener before anything
        // is posted.
        if (splashScreenAd == null) {
            if (splashInteractionListener != null) {
                splashInteractionListener.onShowError(-5008, AdErrorUtil.getErrorMsg(-5008));
            }
            return;
        }

        if (container == null) {
            if (splashInteractionListener != null) {
                splashInteractionListener.onShowError(-5014, AdErrorUtil.getErrorMsg(-5014));
            }
            return;
        }
        // Creating and adding the view is posted to the main handler, so it happens on the main
        // thread whatever thread calls showIn; the view fills the container in both directions.
        MainHandlerUtil.getMainHandler().post(() -> {
            // Passing this as the listener routes the ad's show, click, skip and end events to the
            // methods below.
            View view = splashScreenAd.getView(container.getContext(), this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(view, lp);
        });
    }

    @Override
    public void onError(int code, String msg) {
        loadFail(code, msg);
    }

    @Override
    public void onSplashScreenAdLoad(@Nullable KsSplashScreenAd ad) {
        if (ad != null) {
            splashScreenAd = ad;
            // The SDK's eCPM is recorded for the later biddingSuccess or biddingFail call.
            setBiddingECPM(splashScreenAd.getECPM());
            loadSuccess();
        } else {
            loadFail(-40003, AdErrorUtil.getErrorMsg(200000));
        }
    }

    @Override
    public void onRequestResult(int adNumber) {

    }

    @Override
    public void onAdShowError(int code, String extra) {
        if (splashInteractionListener != null) {
            splashInteractionListener.onShowError(-5100, "type:" + getType() + "code:" + code + ";message:" + extra);
        }
    }

    @Override
    public void onAdClicked() {
        setClick();
        if (splashInteractionListener != null) {
            splashInteractionListener.onClick();
        }
    }

    @Override
    public void onAdShowStart() {
        // The shown flag is set when the SDK reports that display started, not when showIn adds
        // the view.
        setShow();
        if (splashInteractionListener != null) {
            splashInteractionListener.onShow();
        }
    }

    @Override
    public void onAdShowEnd() {
        // The end of display reaches the listener as video end followed by close, in that order.
        if (splashInteractionListener != null) {
            splashInteractionListener.onVideoPlayEnd();
        }
        if (splashInteractionListener != null) {
            splashInteractionListener.onClose();
        }
    }

    @Override
    public void onSkippedAd() {
        if (splashInteractionListener != null) {
            splashInteractionListener.onSkip();
        }
    }

    @Override
    public void onDownloadTipsDialogShow() {

    }

    @Override
    public void onDownloadTipsDialogDismiss() {

    }

    @Override
    public void onDownloadTipsDialogCancel() {

    }

    @Override
    public void biddingSuccess(int winnerCpm, int lossCpm) {
        // A win passes lossCpm to the SDK as the bid price, after the base class records the
        // result.
        super.biddingSuccess(winnerCpm, lossCpm);
        if (splashScreenAd != null) {
            splashScreenAd.setBidEcpm(lossCpm);
        }
    }

    @Override
    public void biddingFail(int winnerCpm, int lossCpm) {
        super.biddingFail(winnerCpm, lossCpm);
        if (splashScreenAd != null) {
            // A loss sends the SDK an exposure-failed report carrying the winning eCPM.
            AdExposureFailedReason adFailedReason = new AdExposureFailedReason();
            adFailedReason.winEcpm = winnerCpm;
            splashScreenAd.reportAdExposureFailed(2, adFailedReason);
        }
    }
}
