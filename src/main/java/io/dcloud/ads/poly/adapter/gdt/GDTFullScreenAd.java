/*
 * Loads and shows a unified interstitial ad from the ad SDK, covering both the interstitial and
 * the full-screen slot types as chosen by getAdType(). load builds the SDK object and starts the
 * matching fetch. onRenderSuccess records the eCPM and reports load success, while onNoAD reports
 * load failure. show checks the entry's state and plays the ad in the matching mode. Exposure,
 * click, close and video callbacks go to whichever listener was set last, and bidding results are
 * sent back to the SDK as win or loss notifications.
 */
package io.dcloud.ads.poly.adapter.gdt;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.FullScreenVideoAd;
import io.dcloud.ads.core.api.InterstitialAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;
import io.dcloud.ads.core.util.AdType;

public class GDTFullScreenAd extends BaseAdLoader implements FullScreenVideoAd, InterstitialAd, UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {
    public UnifiedInterstitialAD interstitialAd;
    /**
     * Both listener setters write this single field, so the later call replaces the earlier
     * listener.
     */
    public AdLoader.VideoAdInteractionListener videoListener;

    public GDTFullScreenAd(DCloudAdSlot adSlot, Activity activity) {
        super(adSlot, activity);
    }


    @Override
    public void init(Activity activity, String appId, String secret) {
        // Only the app ID is passed to the shared GDTInit; the secret is not used.
        GDTInit.getInstance().init(activity, appId);
    }

    @Override
    public void load() {
        // Each load creates a new SDK object, replacing any earlier one.
        interstitialAd = new UnifiedInterstitialAD(getActivity(), getSlotId(), this);
        // The video starts with sound, while its detail page is muted.
        interstitialAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayMuted(false)
                .setDetailPageMuted(true).build());
        interstitialAd.setMediaListener(this);
        if (getAdType() == AdType.AD_INTERSTITIAL) {//中插
            interstitialAd.loadAD();
        } else {//全屏
            interstitialAd.loadFullScreenAD();
        }
    }

    @Override
    public void setFullScreenVideoAdInteractionListener(AdLoader.FullScreenVideoAdInteractionListener videoAdListener) {
        videoListener = videoAdListener;
    }

    @Override
    public void setInterstitialAdListener(AdLoader.InterstitialAdListener videoAdListener) {
        videoListener = videoAdListener;
    }

    @Override
    public void show(@NonNull Activity activity) {
        // show refuses in this order: an already shown ad gives -5006, a null activity gives
        // -5014, and a missing or invalid ad gives -5008; each error is reported only when a
        // listener is set.
        if (isShow()) {
            if (videoListener != null) {
                int errorCode = -5006;
                videoListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
            return;
        }
        if (activity == null) {
            if (videoListener != null) {
                int errorCode = -5014;
                videoListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
            return;
        }

        if (isValid()) {
            if (getAdType() == AdType.AD_INTERSTITIAL) {//中插
                interstitialAd.show();
            } else {//全屏
                interstitialAd.showFullScreenAD(activity);
            }
        } else {
            if (videoListener != null) {
                int errorCode = -5008;
                videoListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
        }
    }

    @Override
    public boolean isValid() {
        // Once the ad has been shown it is no longer valid, so a loaded ad can be displayed only
        // once.
        return interstitialAd != null && interstitialAd.isValid() && !isShow();
    }

    @Override
    public String getType() {
        return "gdt";
    }

    @Override
    public void biddingFail(int costEcpm, int adType) {
        // The base bookkeeping runs first; the SDK is notified only when an ad object exists.
        super.biddingFail(costEcpm, adType);
        if (interstitialAd != null) {
            int lossReason;
            // A getAdStatus() of 1 maps to loss reason 1 and any other status to 10001, sent with
            // an empty third argument.
            if (getAdStatus() == 1) {
                lossReason = 1;
            } else {
                lossReason = 10001;
            }
            interstitialAd.sendLossNotification(costEcpm, lossReason, "");
        }
    }

    @Override
    public void biddingSuccess(int costEcpm, int adType) {
        super.biddingSuccess(costEcpm, adType);
        if (interstitialAd != null) {
            // The winning price costEcpm is reported to the SDK.
            interstitialAd.sendWinNotification(costEcpm);
        }
    }

    @Override
    public void onADReceive() {

    }

    @Override
    public void onVideoCached() {

    }


    @Override
    public void onNoAD(AdError adError) {
        // Load failures carry the SDK's own code and message.
        loadFail(adError.getErrorCode(), adError.getErrorMsg());
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {
        // setShow runs before the listener call, so isValid already returns false when onShow
        // fires.
        setShow();
        if (videoListener != null) {
            videoListener.onShow();
        }
    }

    @Override
    public void onADClicked() {
        setClick();
        if (videoListener != null) {
            videoListener.onClick();
        }
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADClosed() {
        if (videoListener != null) {
            videoListener.onClose();
        }
    }

    @Override
    public void onRenderFail() {
        if (videoListener != null) {
            // A render failure reaches the listener as a show error with -5100, not as a load
            // failure.
            int errorCode = -5100;
            videoListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
        }
    }

    @Override
    public void onRenderSuccess() {
        if (interstitialAd != null) {
            // The eCPM is recorded before loadSuccess, so the bid price is already set when
            // success is handled.
            setBiddingECPM(interstitialAd.getECPM());
        }
        loadSuccess();
    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady(long l) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {
        if (videoListener != null) {
            videoListener.onVideoPlayEnd();
        }
    }

    @Override
    public void onVideoError(AdError adError) {
        if (videoListener != null) {
            // The message joins type, SDK code and SDK message; for example, SDK code 12 with
            // message "x" gives "type:gdtcode:12;message:x".
            videoListener.onShowError(-5100, "type:" + getType() + "code:" + adError.getErrorCode() + ";message:" + adError.getErrorMsg());
        }
    }

    @Override
    public void onVideoPageOpen() {

    }

    @Override
    public void onVideoPageClose() {

    }
}
