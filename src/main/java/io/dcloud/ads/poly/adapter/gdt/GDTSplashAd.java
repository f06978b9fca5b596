/*
 * Fetches a splash ad from the ad SDK without showing it, then shows it later in a container the
 * caller provides. load creates the SDK object and calls fetchAdOnly. onADLoaded records the eCPM
 * and reports load success, while onNoAD reports load failure. showIn posts the display to the
 * main thread, and exposure, click and dismissal go to the splash listener. Bidding results go
 * back to the SDK as win or loss notifications.
 */
package io.dcloud.ads.poly.adapter.gdt;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.SplashAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;
import io.dcloud.ads.core.util.MainHandlerUtil;

public class GDTSplashAd extends BaseAdLoader implements SplashAd, SplashADListener {
    public AdLoader.SplashAdInteractionListener splashListener;
    public SplashAD splashAd;

    public GDTSplashAd(DCloudAdSlot adSlot, Activity activity) {
        super(adSlot, activity);
    }

    @Override
    public void init(Activity activity, String appId, String secret) {
        GDTInit.getInstance().init(activity, appId);
    }

    @Override
    public void load() {
        // Each load replaces any earlier SDK object.
        splashAd = new SplashAD(getActivity(), getSlotId(), this);
        splashAd.fetchAdOnly();
    }

    @Override
    public void setSplashAdInteractionListener(AdLoader.SplashAdInteractionListener listener) {
        splashListener = listener;
    }

    @Override
    public void showIn(@NonNull ViewGroup viewGroup) {
        // A missing ad is reported as -5008 before the container is checked; a null container then
        // gives -5014.
        if (splashAd == null) {
            if (splashListener != null) {
                int errorCode = -5008;
                splashListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
            }
        } else {
            if (viewGroup == null) {
                if (splashListener != null) {
                    int errorCode = -5014;
                    splashListener.onShowError(errorCode, AdErrorUtil.getErrorMsg(errorCode));
                }
                return;
            }
            // The display is posted to the main thread, so showIn may be called from any thread.
            MainHandlerUtil.getMainHandler().post(() -> splashAd.showAd(viewGroup));
        }
    }

    @Override
    public boolean isValid() {
        // Unlike the interstitial and reward loaders, validity here does not depend on isShow.
        return splashAd != null && splashAd.isValid();
    }

    @Override
    public String getType() {
        return "gdt";
    }

    @Override
    public void biddingFail(int costEcpm, int adType) {
        super.biddingFail(costEcpm, adType);
        if (splashAd != null) {
            int lossReason;
            // Status 1 gives loss reason 1 and any other status gives 10001, matching the other
            // loaders.
            if (getAdStatus() == 1) {
                lossReason = 1;
            } else {
                lossReason = 10001;
            }
            splashAd.sendLossNotification(costEcpm, lossReason, "");
        }
    }

    @Override
    public void biddingSuccess(int costEcpm, int adType) {
        super.biddingSuccess(costEcpm, adType);
        if (splashAd != null) {
            splashAd.sendWinNotification(costEcpm);
        }
    }

    @Override
    public void onADLoaded(long l) {
        if (splashAd != null) {
            // The eCPM is recorded before loadSuccess, so the bid price is set when success is
            // handled.
            setBiddingECPM(splashAd.getECPM());
        }
        loadSuccess();
    }

    @Override
    public void onADPresent() {

    }

    @Override
    public void onADClicked() {
        //用户点击开屏广告
        setClick();
        if (splashListener != null) {
            splashListener.onClick();
        }
    }

    @Override
    public void onADTick(long l) {
        // The close is reported once, by onADDismissed.
    }


    @Override
    public void onADDismissed() {
        if (splashListener != null) {
            splashListener.onClose();
        }
    }


    @Override
    public void onNoAD(AdError adError) {
        loadFail(adError.getErrorCode(), adError.getErrorMsg());
    }

    @Override
    public void onADExposure() {
        // setShow marks the entry as shown before the listener receives onShow.
        setShow();
        if (splashListener != null) {
            splashListener.onShow();
        }
    }
}
