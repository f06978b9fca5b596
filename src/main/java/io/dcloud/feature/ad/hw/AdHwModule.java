/*
 * Adapts the HMS ads SDK to the IADBaseModule contract under the "hw" tag. getADs initializes the
 * shared HwAdInitManager, configures a NativeAdLoader for the requested width, and wraps it in a
 * NativeAdEntry that loads and reports to the listener. Each entry then goes into the static
 * entries list, where findADs and getNativeUnifiedADDataById look it up by __id and releaseAdData
 * removes it. Interstitial and reward requests get new HwInterstitialAd and HWRewardAd objects,
 * and flow views are HwFlowAdView instances. The height, splash, draw and full-screen video hooks
 * return zero or null, or do nothing.
 */
package io.dcloud.feature.ad.hw;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdSize;
import com.huawei.hms.ads.VideoConfiguration;
import com.huawei.hms.ads.nativead.NativeAdConfiguration;
import com.huawei.hms.ads.nativead.NativeAdLoader;

import io.dcloud.common.util.DensityUtils;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.IRewardModule;
import io.dcloud.feature.ad.api.ADsRequestResultListener;
import io.dcloud.feature.ad.api.DrawAdResultListener;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdHwModule extends IADBaseModule {

    /**
     * Static, so all module instances share it. getADs appends every entry it creates, releaseAdData
     * removes one, and both id lookups scan it in insertion order and return the first match.
     */
    public static List<IAdEntry> entries = new ArrayList<>();
    /**
     * AD_TAG is set here so getADs reports "hw" as the provider and passes it on failure.
     */
    public AdHwModule() {
        AD_TAG = "hw";
    }

    /**
     * Linear scan of the shared entries list that returns the first entry whose __id matches id,
     * or null when none does, including when the list is empty.
     */
    public static Object getNativeUnifiedADDataById(Integer id) {
        for (IAdEntry entry : entries) {
            if (entry.get__id() == id) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public IADFlowView createADFlowView(AdFlowView parent, String adpid, String dcloudAdpid) {
        // Each call creates a new view bound to parent; adpid and dcloudAdpid are not used here.
        return new HwFlowAdView(parent);
    }

    @Override
    public IAdEntry findADs(JSONObject adOptions) {
        // A missing __id defaults to -1, which returns null without scanning; real ids come from
        // the NativeAdEntry hash codes set in getADs.
        int __id = adOptions.optInt("__id", -1);
        if (__id == -1)
            return null;
        for (IAdEntry entry : entries) {
            if (entry.get__id() == __id) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public Map findAdpIdMap(JSONObject dataObject) {
        return null;
    }


    @Override
    public float getBottomHeight(Context context) {
        return 0;
    }

    @Override
    public float getContentHeight(Context context, int id, Object ad) {
        return 0;
    }

    @Override
    public void getADs(Activity act, String adpid, String dcloudAdpid, int count,
                       String type, String adWidth, JSONObject customOptions,
                       ADsRequestResultListener listener) {
        // An empty adpid fails at once with an empty JSON object and creates no entry.
        if (PdrUtil.isEmpty(adpid)) {
            listener.fail(new JSONObject(), AD_TAG);
            return;
        }
        // Initialization runs before the listener is stamped, because the app key passed to
        // setAppid is read from the manager.
        HwAdInitManager.getInstance().init(act);
        listener.setAppid(HwAdInitManager.getInstance().getAppKey());
        listener.setAdpid(adpid);
        listener.setProvider(AD_TAG);
        listener.setTid("77");

        NativeAdLoader.Builder builder = new NativeAdLoader.Builder(act, adpid);
        int width = -1;
        // A width of "-1" means the full screen width in dp, e.g. 1080 px at density 3.0 gives
        // 360. Any other value is converted to pixels against the screen width by
        // convertToScreenInt, then back to dp.
        if ("-1".equals(adWidth)) {
            width = (int) (act.getResources().getDisplayMetrics().widthPixels / act.getResources().getDisplayMetrics().density);
        } else {
            width = DensityUtils.px2dp(act, PdrUtil.convertToScreenInt(adWidth, act.getResources().getDisplayMetrics().widthPixels, 0, act.getResources().getDisplayMetrics().density));
        }
        // The computed width is paired with height -2. The ad asks for multiple images and a
        // custom dislike option, and its videos start muted and go full screen on click.
        NativeAdConfiguration adConfiguration =
                new NativeAdConfiguration.Builder().setAdSize(new AdSize(width, -2)).setRequestMultiImages(true).setRequestCustomDislikeThisAd(true)
                        .setVideoConfiguration(new VideoConfiguration.Builder()
                                .setStartMuted(true).setClickToFullScreenRequested(true)
                                .build()).build();
        builder.setNativeAdOptions(adConfiguration);

        NativeAdEntry hwAdEntry = new NativeAdEntry();
        // The entry's __id is its own hash code, so findADs can later map the __id in a request's
        // JSON back to this entry. Loading starts before the entry is added to the list.
        hwAdEntry.setAdpid(adpid).setDcloudAdpid(dcloudAdpid).set__id(hwAdEntry.hashCode()).setBuilder(builder).setOptions(customOptions).setContext(act).load(listener);
        entries.add(hwAdEntry);
    }

    @Override
    public float getTopHeight(Context context, Object ad) {
        return 0;
    }

    @Override
    public float getTotalHeight(Context context, Object ad, int id) {
        return 0;
    }


    @Override
    public IRewardModule getInterstitialAd(String adpid, JSONObject urlCallback, Activity activity) {
        return new HwInterstitialAd(adpid, urlCallback, activity);
    }


    @Override
    public IRewardModule getFullScreenVideoAd(String adpid, JSONObject urlCallback, Activity activity) {
        return null;
    }


    @Override
    public IRewardModule getReward(String adpid, JSONObject urlCallback, Activity activity) {
        return new HWRewardAd(adpid, urlCallback, activity);
    }

    @Override
    public ADBaseHandler pullSplash() {
        return null;
    }

    @Override
    public void getDrawAds(Context context, int count, String adpid, String dcloudAdpid, int wpx, int hpx, JSONObject customOptions, DrawAdResultListener listener) {

    }

    @Override
    public void cleanAdData(NativeView nParentView) {

    }

    @Override
    public void releaseAdData(JSONObject dataObject, AdFlowView adFlowView) {
        // The released entry, with its context, leaves the static list.
        entries.remove(findADs(dataObject));
    }


    @Override
    public void setPersonalizedAd(boolean isPersonalizedAd, Context context) {
        // Only the flag on the shared manager changes; the context argument is not used.
        HwAdInitManager.getInstance().setPersonalAd(isPersonalizedAd);
    }


}
