/*
 * Loads a splash ad from the ad SDK and adds its view to a container supplied by the caller,
 * relaying click, skip, time-over and show events to a SplashAdInteractionListener. load
 * initialises the SDK through CSJInit, then requests a splash ad sized to the slot, using the
 * screen size for any dimension that is zero. The load ends in loadSuccess when an ad arrives, or
 * in loadFail on an SDK error, an init failure or a timeout. isValid only checks that an ad was
 * received. showIn adds the view on the main thread.
 */
package io.dcloud.ads.poly.adapter.csj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import io.dcloud.ads.core.api.AdLoader;
import io.dcloud.ads.core.api.SplashAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.BaseAdLoader;
import io.dcloud.ads.core.util.AdErrorUtil;
import io.dcloud.ads.core.util.MainHandlerUtil;
import io.dcloud.ads.core.util.ScreenUtil;

public class CSJSplashAd extends BaseAdLoader implements SplashAd,
        TTAdNative.SplashAdListener, TTSplashAd.AdInteractionListener {

    public TTSplashAd splashAd;
    public String appId;

    public CSJSplashAd(DCloudAdSlot slot, Activity activity) {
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
        // There is no expiry or shown check here, so a splash ad stays valid after being shown
        // until it is replaced.
        return splashAd != null;
    }

    @Override
    public void load() {
        CSJInit.getInstance().init(getActivity(), appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                TTAdManager ttAdManager = TTAdSdk.getAdManager();
                // A zero slot dimension falls back to the screen size. For example, width 0 and
                // height 800 request ScreenUtil.dw(activity) by 800.
                AdSlot slot = new AdSlot.Builder()
                        .setCodeId(getSlotId())
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(getSlot().getWidth() == 0
                                ? ScreenUtil.dw(getActivity()) : getSlot().getWidth(),
                                getSlot().getHeight() == 0 ? ScreenUtil.dh(getActivity())
                                        : getSlot().getHeight())
                        .build();
                // The timer starts after SDK init succeeds, just before the request is sent.
                startLoadTime();
                TTAdNative ttAdNative = ttAdManager.createAdNative(getActivity());
                ttAdNative.loadSplashAd(slot, CSJSplashAd.this);
            }

            @Override
            public void fail(int code, String message) {
                loadFail(code, message);
            }
        });
    }

    public AdLoader.SplashAdInteractionListener listener;

    @Override
    public void onAdClicked(View view, int type) {
        setClick();
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onAdSkip() {
        if (listener != null) {
            listener.onSkip();
        }
    }

    @Override
    public void onAdTimeOver() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onAdShow(View view, int type) {
        setShow();
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void onError(int code, String msg) {
        loadFail(code, msg);
    }

    @Override
    public void onTimeout() {
        loadFail(-603,
                AdErrorUtil.getErrorMsg(-603));
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        this.splashAd = ad;
        // The interaction listener is attached before loadSuccess, so no show or click event is
        // missed once the caller is notified.
        splashAd.setSplashInteractionListener(this);
        loadSuccess();
    }

    @Override
    public void showIn(@NonNull ViewGroup container) {
        // A missing ad (-5008) is checked before a null container (-5014).
        if (splashAd != null) {
            if (container != null) {
                // Posted to the main handler because the view hierarchy must be changed on the
                // main thread.
                MainHandlerUtil.getMainHandler().post(() -> container.addView(splashAd.getSplashView()));
            } else if (listener != null) {
                listener.onShowError(-5014,
                        AdErrorUtil.getErrorMsg(-5014));
            }
        } else if (listener != null) {
            listener.onShowError(-5008,
                    AdErrorUtil.getErrorMsg(-5008));
        }
    }

    @Override
    public void setSplashAdInteractionListener(AdLoader.SplashAdInteractionListener listener) {
        this.listener = listener;
    }
}
