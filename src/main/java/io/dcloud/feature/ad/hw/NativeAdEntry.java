/*
 * Wraps one Huawei native ad request and reports its outcome and user events. A caller configures
 * the entry with the chained setters, then calls load. load registers this object as both the
 * loaded-ad listener and the ad event listener, then starts the request. On success the returned
 * NativeAd is stored and a one-element JSON array describing this entry goes to the request
 * listener. On failure the error code goes to that listener instead. Clicks and impressions submit
 * tracking events on a background thread.
 */
package io.dcloud.feature.ad.hw;

import android.content.Context;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.nativead.DislikeAdListener;
import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeAdLoader;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.api.ADsRequestResultListener;
import io.dcloud.feature.gg.AdSplashUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdEntry extends com.huawei.hms.ads.AdListener implements IAdEntry, NativeAd.NativeAdLoadedListener, DislikeAdListener {
    private NativeAd nativeAd;
    private NativeAdLoader.Builder builder;
    private int __id;
    private String adpid;
    private JSONObject options;
    private String dcloudAdpid;
    private Context mContext;
    private ADsRequestResultListener listener;
    private AdListener clickListener;

    /**
     * 上报数据
     *
     * @param event 上报的事件类型
     */
    private void commitData(final int event) {
        // Reporting runs as a pool task, so the click and impression callbacks return without
        // waiting for it.
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                //上报数据
                String appid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
                String adid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
                HashMap<String, Object> extra = new HashMap<>();
                // ext is added only when options holds a non-empty "ext" value, so extra can be
                // sent empty.
                if (!PdrUtil.isEmpty(getExt())) {
                    extra.put("ext", getExt());
                }
                // The event argument is 41 for clicks and 40 for impressions, as passed by the
                // callbacks below.
                TestUtil.PointTime.commitTid(mContext, appid, "77", adid, event, HwAdInitManager.getInstance().getAppKey(), adpid, dcloudAdpid, extra);
            }
        });
    }


    @Override
    public Object getAd() {
        return nativeAd;
    }

    @Override
    public String getAdpid() {
        return adpid;
    }

    @Override
    public String getDcloudAdpid() {
        return dcloudAdpid;
    }

    @Override
    public String getExt() {
        // optString yields "" for a missing key, so getExt returns "" whether options or its "ext"
        // key is absent.
        return options != null ? options.optString("ext") : "";
    }

    /**
     * A fresh object is built on each call; for example, __id 3 gives {"provider":"hw","__id":3}.
     */
    public JSONObject getJSONObject() {
        //{provider:"hw",__id:0}
        JSONObject obj = new JSONObject();
        try {
            obj.put("provider", "hw");
            obj.put("__id", __id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public int get__id() {
        return __id;
    }

    @Override
    public String getProvider() {
        return "hw";
    }

    public void load(ADsRequestResultListener listener) {
        this.listener = listener;
        // The listeners are set on the builder before build() so the loader created below uses
        // them; setBuilder must have been called first.
        builder.setNativeAdLoadedListener(this).setAdListener(this);
        // The start time is stamped just before the request is issued.
        listener.setStartLoadTime(System.currentTimeMillis());
        AdParam adParam = new AdParam.Builder().build();
        // Each call to load builds a new loader from the same builder.
        builder.build().loadAd(adParam);
    }

    @Override
    public void onAdClicked() {
        commitData(41);
        if (clickListener != null) {
            clickListener.onAdClicked();
        }
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdDisliked() {

    }

    @Override
    public void onAdFailed(int errorCode) {
        JSONObject err = new JSONObject();
        try {
            err.put("code", errorCode);
            // The message stays empty, so the failure carries only the numeric code both here and
            // in setFail.
            err.put("message", "");
        } catch (JSONException e) {
            //不可能会出现
        }
        listener.setFail(errorCode, "");
        listener.fail(err, "hw");
    }

    @Override
    public void onAdImpression() {
        commitData(40);
        //保存广告展示次数
        AdSplashUtil.saveADShowCount(dcloudAdpid, "hw");
    }

    @Override
    public void onAdLeave() {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        // This replaces any earlier ad; getAd returns null until this callback has run.
        this.nativeAd = nativeAd;
        nativeAd.setDislikeAdListener(NativeAdEntry.this);
        JSONArray data = new JSONArray();
        JSONObject jsonObject = getJSONObject();
        // The success payload holds only this entry's provider and id, not ad content; consumers
        // reach the ad through getAd.
        data.put(jsonObject);
        listener.setSuccess();
        listener.success(data, "hw");
    }

    public NativeAdEntry setAdpid(String adpid) {
        this.adpid = adpid;
        return this;
    }

    public NativeAdEntry setBuilder(NativeAdLoader.Builder builder) {
        this.builder = builder;
        return this;
    }

    public NativeAdEntry setContext(Context mContext) {
        this.mContext = mContext;
        return this;
    }

    public NativeAdEntry setDcloudAdpid(String dcloudAdpid) {
        this.dcloudAdpid = dcloudAdpid;
        return this;
    }

    /**
     * Unlike the other setters this one is not chainable; with no listener set, clicks are still
     * reported.
     */
    public void setOnClickListener(AdListener listener) {
        this.clickListener = listener;
    }

    public NativeAdEntry setOptions(JSONObject options) {
        this.options = options;
        return this;
    }

    public NativeAdEntry set__id(int __id) {
        this.__id = __id;
        return this;
    }

    public interface AdListener {
        public void onAdClicked();
    }
}
