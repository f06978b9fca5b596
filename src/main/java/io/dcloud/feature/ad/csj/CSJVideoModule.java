/*
 * Holds the per-load state that the CSJ subclasses drive. start resets it at each load, the SDK
 * callbacks end in loaded or fail, and showing goes through canShow, shown, clicked and closed.
 * The listener, ad id and statistics id are those of the latest start call, and every event goes
 * to that listener. Statistics are sent on a background thread. getResult reads the same fields,
 * so it always describes the latest load.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;

import java.util.HashMap;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IRewardModule;
import io.dcloud.feature.gg.AdSplashUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the CSJ reward, full-screen and interstitial modules share: the load state (adStatus -1
 * pending, 0 failed, 1 loaded), the failure record, the statistics report and getResult.
 */
abstract class CSJVideoModule extends IRewardModule {
    protected final Activity activity;
    /**
     * These are the host's options; only their _ext_ value is read, and it is added to every
     * statistics record.
     */
    protected final JSONObject urlCallback;
    protected final String tid;
    protected String adpid;
    protected String dcloudAdid;
    protected IADBaseModule.RewardResultListener listener;
    protected JSONObject errorJson;
    protected long loadTime;
    /** The video played to its end, or a valid reward was verified. */
    protected boolean isEnd;

    CSJVideoModule(JSONObject options, Activity activity, String tid) {
        AD_TAG = "csj";
        this.urlCallback = options;
        this.activity = activity;
        this.tid = tid;
    }

    /** Resets the state; false (after reporting the error) when the ad id is empty. */
    protected boolean start(String adpid, String dcloudAdid, IADBaseModule.RewardResultListener listener) {
        // Everything is reset before the ad id is checked, so after an empty id getResult still
        // reports this load as pending, with no error.
        loadTime = 0;
        loadTotalTime = 0;
        errorJson = null;
        adStatus = -1;
        isEnd = false;
        this.adpid = adpid;
        this.dcloudAdid = dcloudAdid;
        this.listener = listener;
        if (PdrUtil.isEmpty(adpid)) {
            // The last argument is false for load-stage errors and true for the show-time errors
            // raised by canShow.
            listener.error(-9999, activity.getString(R.string.dcloud_ad_error_adpid_null), false);
            return false;
        }
        return true;
    }

    protected void loaded() {
        adStatus = 1;
        loadTotalTime = System.currentTimeMillis() - loadTime;
        if (listener != null) {
            listener.load();
        }
    }

    protected void fail(int code, String msg) {
        errorJson = new JSONObject();
        try {
            errorJson.put("code", code);
            errorJson.put("msg", msg);
        } catch (JSONException e) {
        }
        adStatus = 0;
        // A failure before the load clock started reports 0; otherwise it reports the elapsed
        // time, e.g. loadTime 1000 and now 1750 give 750 ms.
        loadTotalTime = loadTime == 0 ? 0 : System.currentTimeMillis() - loadTime;
        if (listener != null) {
            listener.error(code, msg, false);
        }
    }

    /** Reports an error at show time; false when there is nothing to show. */
    protected boolean canShow(Object ad, long expiration) {
        String msg = null;
        if (ad == null) {
            msg = activity.getString(R.string.dcloud_ad_error_load_first);
        } else if (expiration <= System.currentTimeMillis()) {
            msg = activity.getString(R.string.dcloud_ad_error_ad_expired);
        }
        if (msg != null && listener != null) {
            listener.error(-9999, msg, true);
        }
        return msg == null;
    }

    protected void shown() {
        commitData(40);
        AdSplashUtil.saveADShowCount(dcloudAdid, AD_TAG);
    }

    protected void clicked() {
        commitData(41);
        if (listener != null) {
            listener.click();
        }
    }

    protected void closed() {
        if (listener != null) {
            listener.close(isEnd);
        }
    }

    private void commitData(final int pointType) {
        final HashMap<String, Object> exData = new HashMap<>();
        // ext is added only when the options hold a non-empty _ext_.
        if (urlCallback != null && !PdrUtil.isEmpty(urlCallback.optString("_ext_"))) {
            exData.put("ext", urlCallback.optString("_ext_"));
        }
        // exData is filled beforehand on the caller's thread. The app id and ad id are read from
        // the stored bundle data only when the pool task runs.
        ThreadPool.self().addThreadTask(() -> {
            String appid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
            String adid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
            TestUtil.PointTime.commitTid(activity, appid, tid, adid, pointType, CSJAdInitManager.getInstance().getAppKey(), adpid, dcloudAdid, exData);
        });
    }

    @Override
    public JSONObject getResult() {
        JSONObject result = new JSONObject();
        try {
            result.put("mediaId", CSJAdInitManager.getInstance().getAppKey());
            result.put("slotId", adpid);
            result.put("provider", AD_TAG);
            result.put("ret", adStatus);
            // The error object is attached only for a failed load; a pending or loaded ad reports
            // ret alone.
            if (adStatus == 0 && errorJson != null) {
                result.put("errMsg", errorJson);
            }
            // tid must hold a decimal integer, as the shown subclasses' 128 and 130 do, because it
            // is parsed to a number here.
            result.put("tid", Integer.parseInt(tid));
            result.put("time", loadTotalTime);
        } catch (JSONException e) {
        }
        return result;
    }
}
