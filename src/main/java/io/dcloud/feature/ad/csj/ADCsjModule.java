/*
 * Connects the TTAdSdk to the host ad framework under the provider tag "csj". getADs and
 * getDrawAds first check their input and fill in the result listener. They then start the SDK
 * through CSJAdInitManager and only in its success callback build an AdSlot and load template,
 * custom feed or Draw ads. Feed ads from getADs are kept in two static lists that every instance
 * shares: mAdList holds the raw SDK ad objects, and mNativeAdEntryList holds SemiNativeAdEntry
 * wrappers whose __id is the wrapped ad's hashCode, the value that the later lookups and releases
 * match against. Reward, full-screen, interstitial, splash and flow-view objects are delegated to
 * their own classes, and height queries go to HeightUtil.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import io.dcloud.common.util.DensityUtils;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADBaseModule;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.ad.IRewardModule;
import io.dcloud.feature.ad.api.ADsRequestResultListener;
import io.dcloud.feature.ad.api.DrawAdResultListener;
import io.dcloud.feature.ad.bd.SemiNativeAdEntry;
import io.dcloud.feature.gg.dcloud.ADBaseHandler;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep no per-request state: everything loaded goes into the static lists, so an ad
 * loaded through one instance can be found or released through another.
 */
public class ADCsjModule extends IADBaseModule {

    /**
     * Raw list holding the TTNativeExpressAd and TTFeedAd objects from template and custom loads;
     * Draw ads are never added here.
     */
    private static List mAdList = new ArrayList();

    private final String TAG = "ADCsjModule";

    /**
     * Wrappers searched by linear scan on __id, where the first match wins; entries are added only
     * by the template and custom load paths.
     */
    private static List<SemiNativeAdEntry> mNativeAdEntryList = new ArrayList<>();

    public ADCsjModule() {
        // AD_TAG is what the listeners report as the provider for every request from this module.
        AD_TAG = "csj";
    }

    @Override
    public void getADs(Activity mContext, String adpid, String dcloudAdid, int adCount, String type, String width, JSONObject options, ADsRequestResultListener listener) {
        // Fails at once, with an empty error object, when adpid is empty, the primary ABI is x86
        // or no app key is set; in those cases the SDK is never initialised.
        if (TextUtils.isEmpty(adpid) || Build.CPU_ABI.equalsIgnoreCase("x86") || CSJAdInitManager.getInstance().isAppKeyNull()) {
            listener.fail(new JSONObject(), "csj");
            return;
        }
        // The count is capped at 3, so a request for 5 loads at most 3; values of 3 or less,
        // including zero or negative, pass through unchanged.
        if (adCount > 3) {
            adCount = 3;
        }
        // The listener is filled in before init so that an init failure is still reported with
        // adpid, app id, provider and tid.
        listener.setAdpid(adpid);
        listener.setAppid(CSJAdInitManager.getInstance().getAppKey());
        listener.setProvider(AD_TAG);
        listener.setTid("73");

        // A separate final copy is needed because adCount is reassigned above and the anonymous
        // callback can only capture an effectively final local.
        final int finalAdCount = adCount;
        // Init completes through this callback, so no ad is requested until success() runs.
        CSJAdInitManager.getInstance().init(mContext, new TTAdSdk.InitCallback() {
            @Override
            public void fail(int code, String message) {
                // A JSONException is swallowed so that the listener is still told of the failure,
                // possibly with a partial error object.
                JSONObject err = new JSONObject();
                try {
                    err.put("code", code);
                    err.put("message", message);
                } catch (JSONException e) {
                }
                // On init failure the start time is set at the moment of failure; on success it is
                // set just before the load call instead.
                listener.setStartLoadTime(System.currentTimeMillis());
                listener.setFail(code, message);
                listener.fail(err, "csj");
            }

            @Override
            public void success() {
                // The app key is read again after init, which may have resolved it.
                listener.setAppid(CSJAdInitManager.getInstance().getAppKey());
                TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(mContext);
                // Only the exact string "custom" selects self-rendered feed ads with title, image
                // and button fields; any other type, including null, loads template ads.
                if ("custom".equals(type)) {
                    getCustomAd(mContext, adpid, dcloudAdid, finalAdCount, adNative, options, listener);
                } else {
                    getTemplateAd(mContext, adpid, dcloudAdid, finalAdCount, width, adNative, options, listener);
                }
            }
        });
    }

    /*------------------------ listView 相关处理-----------------------*/

    @Override
    public IADFlowView createADFlowView(AdFlowView adFlowView, String adpid, String dcloudAdid) {
        return new ADCsjFlowView(adFlowView, adpid, dcloudAdid);
    }

    @Override
    public IAdEntry findADs(JSONObject data) {
        // -1 marks a missing __id, so an ad whose hashCode happens to be -1 could never be found
        // this way.
        int hash = data.optInt("__id", -1);
        if (hash == -1) {
            return null;
        }
        for (IAdEntry entry : mNativeAdEntryList) {
            if (entry.get__id() == hash) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Static lookup for callers without a module instance; it matches on __id the same way findADs
     * does.
     */
    public static IAdEntry getTTFeedAdById(Integer hash) {
        for (IAdEntry entry : mNativeAdEntryList) {
            if (entry.get__id() == hash) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns a new map with "adid_ad" set to the provider adpid and "adid_dcloud" set to the host
     * id of the matching entry, or null when __id is missing or nothing matches.
     */
    public static Map getAdpIdMap(JSONObject data) {
        int hash = data.optInt("__id", -1);
        if (hash == -1) {
            return null;
        }
        for (SemiNativeAdEntry entry : mNativeAdEntryList) {
            if (entry.get__id() == hash) {
                Map map = new HashMap();
                map.put("adid_ad", entry.getAdpid());
                map.put("adid_dcloud", entry.getDcloudAdpid());
                return map;
            }
        }
        return null;
    }

    @Override
    public Map findAdpIdMap(JSONObject data) {
        return getAdpIdMap(data);
    }

    @Override
    public void releaseAdData(JSONObject data, AdFlowView adFlowView) {
        int hash = data.optInt("__id", -1);
        if (hash == -1) {
            return;
        }
        // Removes the first raw ad whose hashCode equals __id, unless it is the ad the flow view's
        // child is currently showing; the wrapper list is left untouched here.
        for (Object entry : mAdList) {
            if (entry.hashCode() == hash &&
                    !entry.equals(adFlowView.getChildView().getADData())) {
                mAdList.remove(entry);
                // The loop must stop right after removing, because continuing to iterate a list
                // changed by remove would throw ConcurrentModificationException.
                break;
            }
        }
    }

    @Override
    public void cleanAdData(NativeView nativeView) {
        // 原生视图中 ttNativeAd 对象
        Object childAd = ((AdFlowView) nativeView).getChildView().getADData();
        // Matches by identity, so only the exact object shown in this view is dropped from the raw
        // list.
        for (int i = 0; i < mAdList.size(); i++) {
            if (childAd == mAdList.get(i)) {
                mAdList.remove(childAd);
                break;
            }
        }
        // Second pass removes the wrapper whose __id equals the shown ad's hashCode; the break
        // keeps index-based removal from skipping or overrunning.
        for (int i = 0; i < mNativeAdEntryList.size(); i++) {
            IAdEntry tEntry = mNativeAdEntryList.get(i);
            if (tEntry instanceof SemiNativeAdEntry) {
                int hash = childAd.hashCode();
                if (hash == tEntry.get__id()) {
                    mNativeAdEntryList.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public ADBaseHandler pullSplash() {
        // A new splash handler is created on every call.
        return new AdCsjHandler();
    }

    /*------------------------ end -----------------------*/
    @Override
    public void setPersonalizedAd(boolean isAllow, Context context) {
        // Only the flag is passed on to the init manager; the context is not used.
        CSJAdInitManager.getInstance().setPersonalAd(isAllow);
    }

    /*------------------------ reward -----------------------*/
    @Override
    public IRewardModule getReward(String id, JSONObject params, Activity activity) {
        // Each call builds a new reward module for the given id and parameters.
        return new ADCSJRewardModule(id, params, activity);
    }

    @Override
    public IRewardModule getFullScreenVideoAd(String adpid, JSONObject options, Activity context) {
        return new CSJFullScreenAd(adpid, options, context);
    }

    @Override
    public IRewardModule getInterstitialAd(String adpid, JSONObject options, Activity activity) {
        return new CSJInterstitialADNew(adpid, options, activity);
    }


    /*------------------------ 私有方法 -----------------------*/

    private void getTemplateAd(Activity activity, String adpid, String dcloudAdid, int finalAdCount, String width, TTAdNative adNative, JSONObject options, ADsRequestResultListener listener) {
        int realWidth;
        if (PdrUtil.isEmpty(width) || "-1".equals(width)) {
            // With no width or "-1", the full screen width in dp is used; for example, 1080 px at
            // density 3.0 gives 360.
            realWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        } else {
            int screenWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeightPx = 0;
            float density = activity.getResources().getDisplayMetrics().density;
            // Any other width string is resolved against the screen width in px, with height
            // passed as 0, and then converted back to dp for the slot.
            int realWidthPx = PdrUtil.convertToScreenInt(width, screenWidthPx, screenHeightPx, density);
            realWidth = (int) DensityUtils.px2dp(activity, realWidthPx);
        }
        // Only the width is constrained by this code; the express height is passed as 0.
        int realHeight = 0;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adpid)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(640, 320)
                .setAdCount(finalAdCount)
                .setExpressViewAcceptedSize(realWidth, realHeight)
                .build();
        // The start time is set right before the request, so the recorded timing covers only the
        // load itself.
        listener.setStartLoadTime(System.currentTimeMillis());
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                JSONObject err = new JSONObject();
                try {
                    err.put("code", code);
                    err.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.setFail(code, message);
                    listener.fail(err, "csj");
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                listener.setSuccess();
                // When the shared list is empty, it is replaced by the list the SDK returned
                // rather than filled from it, so later appends and removals act on that returned
                // list.
                if (mAdList == null || mAdList.size() == 0) {
                    mAdList = ads;
                } else {
                    mAdList.addAll(ads);
                }
                List<SemiNativeAdEntry> entryResultList = new ArrayList<>();
                // Each ad is wrapped with __id set to its hashCode, which is what findADs,
                // getAdpIdMap and cleanAdData compare against.
                for (TTNativeExpressAd ad : ads) {

                    SemiNativeAdEntry.Builder builder = new SemiNativeAdEntry.Builder();
                    SemiNativeAdEntry entry =
                            builder.__id(ad.hashCode())
                                    .provider("csj")
                                    .showMode(ad.getImageMode())
                                    .actionType(ad.getInteractionType())
                                    .setAd(ad)
                                    .adpid(adpid)
                                    .setOptions(options)
                                    .dcloudAdpid(dcloudAdid)
                                    .build();
                    entryResultList.add(entry);
                }
                // Entries are stored in the shared list before the JSON is built; the array keeps
                // the load order of the returned ads.
                mNativeAdEntryList.addAll(entryResultList);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < entryResultList.size(); i++) {
                    SemiNativeAdEntry entry = entryResultList.get(i);
                    jsonArray.put(entry.getJSONObject());
                }
                if (listener != null) {
                    listener.success(jsonArray, "csj");
                }
            }
        });
    }

    private void getCustomAd(Activity activity, String adpid, String dcloudAdid, int finalAdCount, TTAdNative adNative, JSONObject options, ADsRequestResultListener listener) {
        // The custom slot gives no express view size, only an accepted image size and the count.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adpid)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(640, 320)
                .setAdCount(finalAdCount)
                .build();
        listener.setStartLoadTime(System.currentTimeMillis());
        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                JSONObject err = new JSONObject();
                try {
                    err.put("code", code);
                    err.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.setFail(code, message);
                if (listener != null) {
                    listener.fail(err, "csj");
                }
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // A null or empty result is reported as a failure with code -40007, as in the
                // Draw path.
                if (list == null || list.isEmpty()) {
                    onError(-40007, "no ads");
                    return;
                }
                listener.setSuccess();

                List<SemiNativeAdEntry> entryList = new ArrayList<>();

                for (final TTFeedAd ttFeedAd : list) {
                    // Each feed ad is given the activity for use by ads that download an app.
                    ttFeedAd.setActivityForDownloadApp(activity);
                    SemiNativeAdEntry.Builder builder = new SemiNativeAdEntry.Builder()
                            .__id(ttFeedAd.hashCode())
                            .provider("csj")
                            .actionType(ttFeedAd.getInteractionType())
                            .buttonText(ttFeedAd.getButtonText())
                            .description(ttFeedAd.getDescription())
                            .adpid(adpid)
                            .dcloudAdpid(dcloudAdid)
                            .setAd(ttFeedAd)
                            .title(ttFeedAd.getTitle())
                            .showMode(ttFeedAd.getImageMode())//定义广告样式。
                            .setOptions(options);
                    //自定义广告
                    if (ttFeedAd.getImageList() != null && !ttFeedAd.getImageList().isEmpty()) {
                        // Only mode 4 is handled differently: modes 2, 3 and 5 and any unknown
                        // mode take the first image when it is valid, and an invalid first image
                        // leaves the image fields unset.
                        switch (ttFeedAd.getImageMode()) {
                            case 2:  //小图
                            case 5:  //视频
                            default: //其他样式取第一张图
                                TTImage tt = ttFeedAd.getImageList().get(0);
                                if (tt != null && tt.isValid()) {
                                    builder.img(tt.getImageUrl());
                                    builder.imgWidth(tt.getWidth());
                                    builder.imgHeight(tt.getHeight());
                                }
                                break;
                            case 3:  //大图
                                tt = ttFeedAd.getImageList().get(0);
                                if (tt != null && tt.isValid()) {
                                    builder.img(tt.getImageUrl());
                                    builder.imgWidth(tt.getWidth());
                                    builder.imgHeight(tt.getHeight());
                                }
                                break;
                            case 4: //组图
                                // Group mode collects the URL of every image into imgs and sets no
                                // image width or height.
                                ArrayList<String> images = new ArrayList<>();
                                for (TTImage image : ttFeedAd.getImageList()) {
                                    images.add(image.getImageUrl());
                                }
                                builder.imgs(images);
                                break;
                        }

                    }
                    entryList.add(builder.build());
                }
                // Raw ads are merged into the shared list the same way as in the template path.
                if (mAdList == null || mAdList.size() == 0) {
                    mAdList = list;
                } else {
                    mAdList.addAll(list);
                }
                mNativeAdEntryList.addAll(entryList);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < entryList.size(); i++) {
                    SemiNativeAdEntry entry = entryList.get(i);
                    jsonArray.put(entry.getJSONObject());
                }
                if (listener != null) {
                    listener.success(jsonArray, "csj");
                }
            }
        });
    }
    /*------------------------ end -----------------------*/

//    此处固定传 0，不使用 position
    @Override
    public float getTotalHeight(Context context, Object obj,int position) {
        // getTotalHeight always passes 0 to HeightUtil, whatever position the caller gives.
        return  HeightUtil.getTotalHeight(context, obj,0);
    }
    @Override
    public float getContentHeight(Context context, int position, Object obj) {
        // Unlike getTotalHeight, this passes the caller's position through unchanged.
        return HeightUtil.getContentHeight(context, obj,position);
    }
//    获取顶部高度.
    @Override
    public float getTopHeight(Context context, Object obj) {
        return HeightUtil.getTopHeight(context, obj);
    }
//    获取底部高度.
    @Override
    public float getBottomHeight(Context context) {
        return HeightUtil.getBottomHeight(context);
    }


    /*
    加载 Draw 信息流广告
     */
    @Override
    public void getDrawAds(Context mContext, int count, String adpid, String dcloudAdid, int width, int height, org.json.JSONObject options, final DrawAdResultListener listener) {
        // Draw requests fail early with code "-9999", passed as a string, under the same three
        // conditions as getADs.
        if (TextUtils.isEmpty(adpid) || Build.CPU_ABI.equalsIgnoreCase("x86") ||CSJAdInitManager.getInstance().isAppKeyNull()) {
            listener.fail(String.valueOf(-9999), "csj");
            return;
        }
        listener.setAdpid(adpid);
        listener.setAppid(CSJAdInitManager.getInstance().getAppKey());
        listener.setProvider(AD_TAG);
        listener.setTid("104");
        // Follows the same init-then-load pattern as getADs, but reports failure codes as strings
        // instead of JSON objects.
        CSJAdInitManager.getInstance().init(mContext, new TTAdSdk.InitCallback() {
            @Override
            public void fail(int code, String message) {
                listener.setStartLoadTime(System.currentTimeMillis());
                listener.setFail(code, message);
                listener.fail(String.valueOf(code), "csj");

            }

            @Override
            public void success() {
                listener.setAppid(CSJAdInitManager.getInstance().getAppKey());
                TTAdManager ttAdManager = TTAdSdk.getAdManager();
                // The count is passed unclamped, unlike getADs; width and height arrive in px and
                // are converted to dp for the express size.
                AdSlot adSlot = new AdSlot.Builder()
                        .setAdCount(count)
                        .setCodeId(adpid)
                        .setExpressViewAcceptedSize(DensityUtils.px2dp(mContext, width), DensityUtils.px2dp(mContext, height))
                        .build();
                listener.setStartLoadTime(System.currentTimeMillis());
                TTAdNative adNative = ttAdManager.createAdNative(mContext);
                adNative.loadExpressDrawFeedAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        listener.setFail(code, message);
                        listener.fail(String.valueOf(code), "csj");
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                        // As in the custom feed path, an empty Draw result is reported as a
                        // failure with code -40007 and "no ads".
                        if (list == null || list.isEmpty()) {
                            listener.setFail(-40007, "no ads");
                            listener.fail(String.valueOf(-40007), "csj");
                            return;
                        }
                        listener.setSuccess();
                        JSONArray jsonArray = new JSONArray();
                        // Draw entries are handed straight to the listener and stored in neither
                        // static list, so findADs, getAdpIdMap and cleanAdData never see them.
                        List<IAdEntry> entryList = new ArrayList<>();
                        for (TTNativeExpressAd ad : list) {
                            SemiNativeAdEntry entry = new SemiNativeAdEntry.Builder()
                                    .__id(ad.hashCode())
                                    .dcloudAdpid(dcloudAdid)
                                    .adpid(adpid)
                                    .provider("csj")
                                    .setAd(ad)
                                    .setOptions(options)
                                    .build();
                            entryList.add(entry);
                            jsonArray.put(entry.getJSONObject());
                        }
                        // The listener gets the entry objects along with their JSON, in the order
                        // the SDK returned them.
                        listener.success(entryList, jsonArray, AD_TAG);
                    }
                });
            }
        });
    }
}
