/*
 * Wraps an HMS InterstitialAd behind the IRewardModule contract. loadReward checks the adpid,
 * resets the load state, creates a new InterstitialAd with an anonymous AdListener, and starts
 * loading. That listener sets adStatus and loadTotalTime and forwards load, error, click and close
 * events to the RewardResultListener. It also commits show and click events through commitData.
 * showReward plays the ad only once it is loaded, and getResult reports the last load as JSON with
 * tid 126.
 */
package io.dcloud.feature.ad.hw;

import android.app.Activity;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.InterstitialAd;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IRewardModule;
import io.dcloud.feature.gg.AdSplashUtil;
import io.dcloud.feature.hw.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HwInterstitialAd extends IRewardModule {

    public HwInterstitialAd(String adpid, JSONObject urlCallback, Activity activity) {
        AD_TAG = "hw";
        this.urlCallback = urlCallback;
        this.activity = activity;
    }

    private Activity activity;
    public InterstitialAd interstitialAd;
    public long loadTime = 0l;
    private JSONObject errorJson;
    private String mDcloudId, mAdpid;
    private IADBaseModule.RewardResultListener mListener;
    public JSONObject urlCallback;

    /**
     * Reports the same way as the reward ad but with tid "126", on a ThreadPool task so the SDK
     * callback returns at once. Attaches "_ext_" from urlCallback only when it is non-empty.
     */
    private void commitData(final int code) {
        final HashMap extData = new HashMap();
        if (urlCallback != null) {
            String ext = urlCallback.optString("_ext_");
            if (!PdrUtil.isEmpty(ext)) {
                extData.put("ext", ext);
            }
        }
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                String appid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
                String adid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
                TestUtil.PointTime.commitTid(activity, appid, "126", adid, code, HwAdInitManager.getInstance().getAppKey(), mAdpid, mDcloudId, extData);
            }
        });
    }

    @Override
    public void destroyReward() {
        // Only the reference is dropped, so a later showReward reports the load-first error.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    public JSONObject getResult() {
        JSONObject ret = new JSONObject();

        try {
            ret.put("mediaId", HwAdInitManager.getInstance().getAppKey());
            ret.put("slotId", mAdpid);
            ret.put("provider", "hw");
            ret.put("ret", adStatus);
            // errMsg appears only after a failed load, holding the code that onAdFailed stored.
            // Otherwise ret is 1 after a load, or -1 while the load is still running.
            if (adStatus == 0) {
                if (errorJson != null) {
                    ret.put("errMsg", errorJson);
                }
            }

            ret.put("tid", 126);
            ret.put("time", loadTotalTime);
        } catch (JSONException e) {
        }

        return ret;

    }

    @Override
    public void loadReward(String adpid, String dcloudAdid, JSONObject adOptions, IADBaseModule.RewardResultListener listener) {
        // An empty adpid fails before any other state is reset, so getResult still returns the
        // previous load's values; a later showReward reports to this listener.
        mListener = listener;
        if (PdrUtil.isEmpty(adpid)) {
            listener.error(-9999, activity.getString(R.string.dcloud_ad_error_adpid_null), false);
            return;
        }
        // Clears the previous load's outcome so getResult reflects only this request.
        loadTime = 0l;
        loadTotalTime = 0;
        errorJson = null;
        adStatus = -1;
        this.mDcloudId = dcloudAdid;
        this.mAdpid = adpid;
        interstitialAd = new InterstitialAd(this.activity);
        interstitialAd.setAdId(adpid);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adStatus = 1;
                // For example, loadAd called at 2000 ms and the load finishing at 2600 ms give 600
                // ms.
                loadTotalTime = System.currentTimeMillis() - loadTime;
                listener.load();
            }

            @Override
            public void onAdFailed(int errorCode) {
                errorJson = new JSONObject();
                try {
                    errorJson.put("code", errorCode);
                    errorJson.put("msg", "");
                } catch (JSONException e) {
                }
                adStatus = 0;
                loadTotalTime = System.currentTimeMillis() - loadTime;
                mListener.error(errorCode, "", false);
            }

            @Override
            public void onAdOpened() {
                // Opening counts as a show: the show count for the DCloud id is saved and code 40
                // is committed.
                AdSplashUtil.saveADShowCount(HwInterstitialAd.this.mDcloudId, AD_TAG);
                commitData(40);
            }

            @Override
            public void onAdImpression() {

            }

            @Override
            public void onAdClicked() {
                // A click notifies the caller first, then commits code 41.
                listener.click();
                commitData(41);
            }

            @Override
            public void onAdLeave() {

            }

            @Override
            public void onAdClosed() {
                // close always reports false here, unlike the reward ad, which passes whether it
                // reached the end.
                listener.close(false);
            }
        });
        AdParam.Builder builder = new AdParam.Builder();
        // The clock starts right before loadAd, so loadTotalTime covers only the SDK load.
        loadTime = System.currentTimeMillis();
        interstitialAd.loadAd(builder.build());
    }

    @Override
    public void showReward() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show(activity);
            } else {
                // An ad that exists but is not loaded gets the temporarily-unavailable message,
                // while a missing ad object gets the load-first message.
                mListener.error(-9999, activity.getString(R.string.dcloud_ad_error_temporarily_unavailable), true);
            }
        } else if (mListener != null) {
            mListener.error(-9999, activity.getString(R.string.dcloud_ad_error_load_first), true);
        }
    }


}
