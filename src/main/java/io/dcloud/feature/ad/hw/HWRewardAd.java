/*
 * Wraps an HMS RewardAd behind the IRewardModule contract. loadReward resets the per-load state,
 * creates a fresh RewardAd, applies userId and extra from urlCallback, and starts loading with
 * this object as the SDK listener. The SDK callbacks then set adStatus and loadTotalTime and
 * forward load, error, verify and close events to the RewardResultListener. showReward plays the
 * ad only once the SDK reports it loaded. getResult packs the last load's status and timing into
 * JSON, and each playback start is counted and reported in the background through commitData.
 */
package io.dcloud.feature.ad.hw;

import android.app.Activity;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdListener;

import io.dcloud.common.adapter.util.Logger;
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

public class HWRewardAd extends IRewardModule implements RewardAdListener {


    /**
     * adpid is not stored here; loadReward receives it again and keeps it in mAdpid.
     */
    public HWRewardAd(String adpid, JSONObject urlCallback, Activity activity) {
        AD_TAG = "hw";
        this.urlCallback = urlCallback;
        this.activity = activity;
    }

    private Activity activity;
    public RewardAd rewardAd;
    public long loadTime = 0l;
    private IADBaseModule.RewardResultListener listener;
    private JSONObject errorJson;
    private String mDcloudId, mAdpid;
    /**
     * Set when the ad completes or grants a reward, then passed to close so the caller learns
     * whether the user reached the end.
     */
    private boolean isEnd = false;
    private JSONObject urlCallback;
    /**
     * Attaches "_ext_" from urlCallback only when it is non-empty. The stored appid and adid are
     * read and the event is committed with tid "87" and the given code on a ThreadPool task, so
     * the SDK callback does not wait for it.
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
                TestUtil.PointTime.commitTid(activity, appid, "87", adid, code, HwAdInitManager.getInstance().getAppKey(), mAdpid, mDcloudId, extData);
            }
        });
    }

    @Override
    public void destroyReward() {
        if (rewardAd != null) {
            rewardAd.destroy();
        }
    }

    @Override
    public JSONObject getResult() {
        // loadReward sets adStatus to -1, a successful load sets it to 1 and a failure sets it to
        // 0. errMsg is added only in the failure case, holding the code saved by
        // onRewardAdFailedToLoad, and time is the load duration in ms.
        JSONObject ret = new JSONObject();

        try {
            ret.put("mediaId", HwAdInitManager.getInstance().getAppKey());
            ret.put("slotId", mAdpid);
            ret.put("provider", "hw");
            ret.put("ret", adStatus);
            if (adStatus == 0) {
                if (errorJson != null) {
                    ret.put("errMsg", errorJson);
                }
            }

            ret.put("tid", 87);
            ret.put("time", loadTotalTime);
        } catch (JSONException e) {
        }

        return ret;

    }

    @Override
    public void loadReward(String adpid, String dcloudAdid, JSONObject adOptions, IADBaseModule.RewardResultListener listener) {
        this.listener = listener;

        // Every field tied to a previous load is cleared first, so getResult and close reflect
        // only this request.
        isEnd = false;
        loadTime = 0l;
        loadTotalTime = 0;
        errorJson = null;
        adStatus = -1;
        this.mDcloudId = dcloudAdid;
        mAdpid = adpid;
        // A new RewardAd is created for every load and replaces the one in the field.
        rewardAd = RewardAd.createRewardAdInstance(activity);
        if (urlCallback != null) {
            if (urlCallback.has("userId")) {
                rewardAd.setUserId(urlCallback.optString("userId"));
            }
            if (urlCallback.has("extra")) {
                rewardAd.setData(urlCallback.optString("extra"));
            }
        }
        // The clock starts just before loadAd, so loadTotalTime measures only the SDK load, e.g. a
        // start at 1000 ms and a load at 1850 ms give 850.
        loadTime = System.currentTimeMillis();

        rewardAd.setRewardAdListener(this);

        rewardAd.loadAd(adpid, new AdParam.Builder().build());
    }

    @Override
    public void onRewardAdClosed() {
        if (null != listener) {
            listener.close(isEnd);
        }
    }

    @Override
    public void onRewardAdCompleted() {
        // Completion alone, even without onRewarded, makes close report true.
        isEnd = true;
    }

    @Override
    public void onRewardAdFailedToLoad(int errorCode) {
        Logger.d("HWRewardAd", "" + errorCode);
        errorJson = new JSONObject();
        try {
            errorJson.put("code", errorCode);
            errorJson.put("msg", "");
        } catch (JSONException e) {
        }
        adStatus = 0;
        // Elapsed time is recorded on failure as well as on success.
        loadTotalTime = System.currentTimeMillis() - loadTime;
        listener.error(errorCode, "", false);
    }

    @Override
    public void onRewardAdLeftApp() {

    }

    @Override
    public void onRewardAdLoaded() {
        adStatus = 1;
        loadTotalTime = System.currentTimeMillis() - loadTime;
        listener.load();
    }

    @Override
    public void onRewardAdOpened() {

    }

    @Override
    public void onRewardAdStarted() {
        // Each start commits code 40 and increases the show count for the DCloud ad id.
        commitData(40);
        AdSplashUtil.saveADShowCount(mDcloudId, AD_TAG);
    }

    @Override
    public void onRewarded(Reward reward) {
        isEnd = true;

        if (null != listener) {
            // verify gets a fixed JSON-like string that names only the provider; the Reward object
            // is not read.
            listener.verify("{'provider':'" + AD_TAG + "'}");
        }

    }

    @Override
    public void showReward() {
        if (rewardAd != null) {
            // Showing before the load finished, or with no ad, reports -9999 with the load-first
            // message (before any load there is no listener to tell).
            if (rewardAd.isLoaded()) {
                rewardAd.show(activity);
            } else {
                listener.error(-9999, activity.getString(R.string.dcloud_ad_error_load_first), true);
            }
        } else if (listener != null) {
            listener.error(-9999, activity.getString(R.string.dcloud_ad_error_load_first), true);
        }

    }
}
