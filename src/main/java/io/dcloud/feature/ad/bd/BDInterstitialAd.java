/*
 * Wraps the Baidu express interstitial SDK ad behind the reward-module interface. loadReward
 * resets the per-load state, creates the SDK ad with this object as its listener and starts
 * loading. The SDK callbacks then set adStatus and loadTotalTime and forward load, error, click
 * and close events to the stored listener. showReward works only after a load has produced a ready
 * ad, and getResult reports the status of the latest attempt. Exposure and click events are also
 * reported on a thread-pool task through commitData.
 */
package io.dcloud.feature.ad.bd;

import android.app.Activity;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IRewardModule;
import io.dcloud.feature.gg.AdSplashUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BDInterstitialAd extends IRewardModule implements ExpressInterstitialListener {

    /**
     * Null until loadReward creates it, and null again after destroyReward; showReward checks for
     * that null.
     */
    public ExpressInterstitialAd interstitialVideoAd;
    /**
     * Start of the current load in milliseconds; loadTotalTime is measured from it, so a load
     * started at 1000 that succeeds at 3500 records 2500.
     */
    public long loadTime = 0;
    private String adpid;
    private String dcloudAdid;
    private JSONObject urlCallback;
    private IADBaseModule.RewardResultListener listener;
    /**
     * Code and msg of the last failure; loadReward clears it, so getResult never reports an error
     * from an earlier load.
     */
    private JSONObject errorJson;
    private Activity mActivityUseByReward;
    public BDInterstitialAd(String adpid, JSONObject urlCallback, Activity activity) {
        AD_TAG = "bd";
        this.urlCallback = urlCallback;
        this.mActivityUseByReward = activity;
    }

    /**
     * Takes "_ext_" from urlCallback only when it is non-empty, then on a pool thread reads appid
     * and adid from bundle data and submits them with the event type, app key, adpid and
     * dcloudAdid; called with 40 on exposure and 41 on click.
     */
    private void commitData(final int type) {
        final HashMap<String, String> extData = new HashMap<String, String>();
        if (urlCallback != null) {
            String ext = urlCallback.optString("_ext_", "");
            if (!PdrUtil.isEmpty(ext)) {
                extData.put("ext", ext);
            }
        }
        // extData is filled on the calling thread and captured; the bundle reads and the commit
        // run on the pool thread.
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                String appid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
                String adId = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
                TestUtil.PointTime.commitTid(mActivityUseByReward, appid, "127", adId, type, BDAdInitManager.getInstance().getAppKey(), adpid, dcloudAdid, extData);
            }
        });
    }

    @Override
    public void onLpClosed() {

    }

    @Override
    public void onNoAd(int code, String msg) {
        fail(code, msg);
    }

    /**
     * Shared by onNoAd, onAdFailed and onVideoDownloadFailed: records the error, marks the load
     * failed (adStatus 0), stores the elapsed time and passes false as the listener's third
     * argument, while show-time errors pass true.
     */
    private void fail(int code, String msg) {
        errorJson = new JSONObject();
        try {
            errorJson.put("code", code);
            errorJson.put("msg", msg);
        } catch (JSONException e) {
        }

        adStatus = 0;
        loadTotalTime = System.currentTimeMillis() - loadTime;
        if (listener != null) {
            listener.error(code, msg, false);
        }
    }

    /**
     * adStatus is -1 while loading, 1 after the video download succeeds and 0 after a failure;
     * errMsg is added only for 0 with a recorded error.
     */
    @Override
    public JSONObject getResult() {
        JSONObject result = new JSONObject();
        try {
            result.put("mediaId", BDAdInitManager.getInstance().getAppKey());
            result.put("slotId", adpid);
            result.put("provider", "bd");
            result.put("ret", adStatus);
            if (adStatus == 0 && errorJson != null) {
                result.put("errMsg", errorJson);
            }
            result.put("tid", "127");
            result.put("time", loadTotalTime);
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public void loadReward(String adpid, String dcloudAdid, JSONObject options, IADBaseModule.RewardResultListener rewardResultListener) {
        // State is reset before the adpid check, so even an immediate failure leaves getResult
        // describing this attempt.
        loadTime = 0;
        loadTotalTime = 0;
        errorJson = null;
        adStatus = -1;
        this.adpid = adpid;
        this.dcloudAdid = dcloudAdid;
        listener = rewardResultListener;
        // An empty adpid fails at once, before the SDK is initialised or an ad is created.
        if (PdrUtil.isEmpty(adpid)) {
            rewardResultListener.error(-9999, mActivityUseByReward.getString(R.string.dcloud_ad_error_adpid_null), false);
            return;
        }
        // The SDK is initialised before the ad object is built on the same activity.
        BDAdInitManager.getInstance().init(mActivityUseByReward);
        interstitialVideoAd = new ExpressInterstitialAd(mActivityUseByReward, adpid);
        interstitialVideoAd.setLoadListener(this);
        // Set just before load() so the measured time covers only the SDK load.
        loadTime = System.currentTimeMillis();
        // 加载广告
        interstitialVideoAd.load();
    }

    /**
     * 展示广告
     * 广告加载之后，才可以调用广告展示方法。
     */
    @Override
    public void showReward() {
        // The error when no ad exists is sent only if a listener is set.
        if (interstitialVideoAd != null) {
            if (interstitialVideoAd.isReady()) {
                interstitialVideoAd.show(mActivityUseByReward);
            } else {
                listener.error(-9999, mActivityUseByReward.getString(R.string.dcloud_ad_error_ad_expired_bd), true);
            }
        } else if (listener != null) {
            listener.error(-9999, mActivityUseByReward.getString(R.string.dcloud_ad_error_load_first), true);
        }

    }

    /**
     * 广告销毁
     * 当确认不再使用广告时，调用 destroy() 方法来释放资源。
     */
    @Override
    public void destroyReward() {
        if (interstitialVideoAd != null) {
            interstitialVideoAd.destroy();
            interstitialVideoAd = null;
        }
    }

    @Override
    public void onADLoaded() {

    }

    @Override
    public void onAdCacheSuccess() {

    }

    /**
     * Readiness is signalled here, not in onADLoaded or onAdCacheSuccess, whose bodies are empty.
     */
    @Override
    public void onVideoDownloadSuccess() {
        adStatus = 1;
        loadTotalTime = System.currentTimeMillis() - loadTime;
        if (listener != null) {
            listener.load();
        }
    }

    @Override
    public void onVideoDownloadFailed() {
        fail(-3030002, "缓存物料失败DownloadFailed");
    }

    @Override
    public void onAdCacheFailed() {

    }

    /**
     * Each exposure adds to the show count stored under dcloudAdid for "bd" and reports event 40.
     */
    @Override
    public void onADExposed() {
        AdSplashUtil.saveADShowCount(dcloudAdid, "bd");
        commitData(40);

    }

    /**
     * Reports a show-time error but leaves adStatus and loadTotalTime unchanged.
     */
    @Override
    public void onADExposureFailed() {
        if (listener != null) {
            listener.error(-9999, "广告展现标准不达标", true);
        }
    }

    @Override
    public void onAdClick() {
        commitData(41);
        if (listener != null) {
            listener.click();
        }


    }

    /**
     * Close is always reported with false.
     */
    @Override
    public void onAdClose() {
        if (listener != null) {
            listener.close(false);
        }
    }

    @Override
    public void onAdFailed(int code, String msg) {
        fail(code, msg);
    }
}
