/*
 * Acts as the Baidu ("bd") provider module. Interstitial, reward, splash and flow-view requests go
 * to this package's Baidu classes. getADs initializes the SDK, fills the result listener's
 * metadata and loads express ads through BaiduNativeManager. Each returned response is wrapped in
 * a SemiNativeAdEntry keyed by its hashCode and appended to two static lists, which every instance
 * shares. Later requests find an ad by matching an "__id" option against those entries with a
 * linear scan, and releaseAdData removes a released ad from both lists. The height getters return
 * 0 and the full-screen video getter returns null.
 */
package io.dcloud.feature.ad.bd;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.RequestParameters;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADBDModule extends IADBaseModule {
	/**
	 * Holds the raw ExpressResponse objects in step with mNativeAdEntryList. onNativeLoad adds to
	 * it and releaseAdData removes from it.
	 */
	private static List<Object> mAdList = new ArrayList<>();
	/**
	 * Static, so it is shared by every module instance and lives until entries are released. All
	 * lookups scan it in order and return the first match.
	 */
	private static List<SemiNativeAdEntry> mNativeAdEntryList = new ArrayList<>();
	
	
	public ADBDModule() {
		AD_TAG = "bd";
	}
	
	/**
	 * Returns the whole entry, not the raw response. nativeAdDataId must be non-null, because the
	 * comparison unboxes it.
	 */
	public static Object getNativeUnifiedADDataById(Integer nativeAdDataId) {
		
		for (IAdEntry entry : mNativeAdEntryList) {
			if (entry.get__id() == nativeAdDataId) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 用于辅助SDK上报数据使用，根据__id值，获取adpid信息
	 *
	 * */
	public static Map getAdpIdMap(JSONObject proJsonObject) {
		// -1 marks a missing or non-integer "__id". For example, {} returns null rather than a
		// map.
		int __id = proJsonObject.optInt("__id", -1);
		if (__id == -1) {
			return null;
		}
		for (SemiNativeAdEntry entry : mNativeAdEntryList) {
			if (entry.get__id() == __id) {
				// Maps the provider ad id to "adid_ad" and the DCloud ad id to "adid_dcloud".
				Map map = new HashMap();
				map.put("adid_ad", entry.getAdpid());
				map.put("adid_dcloud", entry.getDcloudAdpid());
				return map;
			}
		}
		return null;
	}

	@Override
	public IRewardModule getInterstitialAd(String adid, JSONObject options, Activity activity) {
		return new BDInterstitialAd(adid, options, activity);
	}

	@Override
	public IRewardModule getReward(String adid, JSONObject options, Activity activity) {
		return new ADBDRewardModule(adid, options, activity);
	}
	
	@Override
	public ADBaseHandler pullSplash() {
		return new ADBdHandler();
	}
	
	@Override
	public void getADs(Activity activity, String adid, String dcloudAdid, int count, String type, String width, JSONObject options, ADsRequestResultListener listener) {
		// An empty ad id fails at once with an empty JSON object, before the SDK is initialized.
		if (TextUtils.isEmpty(adid)) {
			listener.fail(new JSONObject(), "bd");
			return;
		}
		// Initialization comes first because the next line reads the app key from the init
		// manager.
		BDAdInitManager.getInstance().init(activity);
		listener.setAppid(BDAdInitManager.getInstance().getAppKey());
		listener.setAdpid(adid);
		listener.setProvider(AD_TAG);
		// Uses the same tid that ADBDFlowView reports its points under.
		listener.setTid("78");

		getTemplateAd(activity, adid, dcloudAdid, count, width, options, listener);
	}
	
	@Override
	public void getDrawAds(Context context, int count, String adid, String dcloudAdid, int width, int height, JSONObject options, DrawAdResultListener listener) {
		
	}
	
	@Override // 封装第三方信息流广告View
	public IADFlowView createADFlowView(AdFlowView adFlowView, String adpid, String dcloudAdid) {
		return new ADBDFlowView(adFlowView, adpid, dcloudAdid);
	}
	
	private void getTemplateAd(Activity activity, String adpid, String dcloudAdid, int count, String width, JSONObject options, ADsRequestResultListener listener) {
		BaiduNativeManager baiduNativeManager = new BaiduNativeManager(activity, adpid);
		RequestParameters requestParameters = new RequestParameters.Builder().build();
		// The start time is recorded before the load is requested, so the listener can measure
		// load time from this moment.
		listener.setStartLoadTime(System.currentTimeMillis());
		baiduNativeManager.loadExpressAd(requestParameters, new BaiduNativeManager.ExpressAdListener() {
			@Override
			public void onNativeLoad(List<ExpressResponse> list) {
				// A null or empty list counts as a failure with code -200000, the same as an
				// explicit no-ad.
				if (list==null||list.size()<=0) {
					JSONObject adDataErr = new JSONObject();
					try {
						adDataErr.put("code", -200000);
						adDataErr.put("message", "无广告返回");
					} catch (JSONException e) {
					}
					if (null != listener) { //避免空指针情况
						listener.setFail(-200000, "无广告返回");
						listener.fail(adDataErr, "bd");
					}
					return;
				}
				
				JSONArray adDataArray = new JSONArray();
				for (ExpressResponse ad : list) {
					// The response's hashCode becomes the entry id. findADs, getAdpIdMap and
					// getNativeUnifiedADDataById later match this value.
					int __id = ad.hashCode();
					SemiNativeAdEntry semiNativeAdEntry = new SemiNativeAdEntry.Builder()
						.__id(__id)
						.adpid(adpid)
						.dcloudAdpid(dcloudAdid)
						.provider("bd")
						.setOptions(options)
						.setAd(ad)
						.build();
					// Both lists grow with every loaded ad, and only releaseAdData takes entries
					// out again.
					mNativeAdEntryList.add(semiNativeAdEntry);
					mAdList.add(ad);
					adDataArray.put(semiNativeAdEntry.getJSONObject());
				}
				// setSuccess is called before success, the same order the failure paths use with
				// setFail and fail.
				listener.setSuccess();
				listener.success(adDataArray, "bd");
			}

			@Override
			public void onNativeFail(int errorCode, String errorMsg) {
				// onNativeFail and onNoAd report in the same way, passing the SDK's code and
				// message both as JSON and through setFail.
				JSONObject adDataErr = new JSONObject();
				try {
					adDataErr.put("code", errorCode);
					adDataErr.put("message", errorMsg);
				} catch (JSONException e) {
				}
				if (null != listener) { //避免空指针情况
					listener.setFail(errorCode, errorMsg);
					listener.fail(adDataErr, "bd");
				}
			}
			@Override
			public void onNoAd(int errorCode, String errorMsg) {
				JSONObject adDataErr = new JSONObject();
				try {
					adDataErr.put("code", errorCode);
					adDataErr.put("message", errorMsg);
				} catch (JSONException e) {
				}
				if (null != listener) { //避免空指针情况
					listener.setFail(errorCode, errorMsg);
					listener.fail(adDataErr, "bd");
				}
			}
			@Override
			public void onLpClosed() {
			
			}
			@Override
			public void onVideoDownloadSuccess() {
			}
			@Override
			public void onVideoDownloadFailed() {
			}
		});
		
	}
	
	@Override
	public void setPersonalizedAd(boolean allow, Context context) {
		// Forwards the flag to the shared init manager, so it applies to later Baidu requests from
		// any module.
		BDAdInitManager.getInstance().setPersonalAd(allow);
	}
	
	@Override
	public void releaseAdData(JSONObject option, AdFlowView adFlowView) {
		// The released ad's entry and response leave the static lists.
		IAdEntry entry = findADs(option);
		if (entry != null) {
			mNativeAdEntryList.remove(entry);
			mAdList.remove(entry.getAd());
		}
	}
	
	@Override
	public float getTotalHeight(Context mContext, Object adData, int width) {
		return 0;
	}
	
	@Override
	public float getTopHeight(Context mContext, Object adData) {
		return 0;
	}
	
	@Override
	public float getBottomHeight(Context mContext) {
		return 0;
	}
	
	@Override
	public IRewardModule getFullScreenVideoAd(String adpid, JSONObject options, Activity activity) {
		return null;
	}
	
	@Override
	public float getContentHeight(Context mContext, int width, Object adData) {
		return 0;
	}
	
	@Override
	public void cleanAdData(NativeView holder) {
	
	}

	@Override
	public Map findAdpIdMap(JSONObject proJsonObject) {
		// Delegates to the static lookup, so it returns null when "__id" is missing or no entry
		// matches.
		return getAdpIdMap(proJsonObject);
	}

	@Override
	public IAdEntry findADs(JSONObject proJsonObject) {
		// Uses the same -1 sentinel as getAdpIdMap. The match is the entry object that
		// releaseAdData removes.
		int __id = proJsonObject.optInt("__id", -1);
		if (__id == -1) {
			return null;
		}
		for (IAdEntry entry :  mNativeAdEntryList) {
			if (entry.get__id() == __id) {
				return entry;
			}
		}
		return null;
	}
}
