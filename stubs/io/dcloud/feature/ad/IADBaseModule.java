// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the provider module the host creates with no arguments.
package io.dcloud.feature.ad;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

import io.dcloud.feature.ad.api.ADsRequestResultListener;
import io.dcloud.feature.ad.api.DrawAdResultListener;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;
import io.dcloud.feature.nativeObj.NativeView;

public abstract class IADBaseModule {
    public interface RewardResultListener {
        void load();
        void error(int code, String message, boolean onShow);
        void click();
        void close(boolean isEnded);
        void verify(String result);
    }

    public String AD_TAG;

    public abstract void getADs(Activity activity, String adpid, String dcloudAdpid, int count, String type, String width, JSONObject options, ADsRequestResultListener listener);
    public abstract void getDrawAds(Context context, int count, String adpid, String dcloudAdpid, int width, int height, JSONObject options, DrawAdResultListener listener);
    public abstract IADFlowView createADFlowView(AdFlowView view, String adpid, String dcloudAdpid);
    public abstract IAdEntry findADs(JSONObject data);
    public abstract Map findAdpIdMap(JSONObject data);
    public abstract void releaseAdData(JSONObject data, AdFlowView view);
    public abstract void cleanAdData(NativeView view);
    public abstract ADBaseHandler pullSplash();
    public abstract void setPersonalizedAd(boolean allow, Context context);
    public abstract IRewardModule getReward(String adpid, JSONObject options, Activity activity);
    public abstract IRewardModule getFullScreenVideoAd(String adpid, JSONObject options, Activity activity);
    public abstract IRewardModule getInterstitialAd(String adpid, JSONObject options, Activity activity);
    public abstract float getTotalHeight(Context context, Object ad, int width);
    public abstract float getContentHeight(Context context, int width, Object ad);
    public abstract float getTopHeight(Context context, Object ad);
    public abstract float getBottomHeight(Context context);
}
