/*
 * Runs one Baidu reward video ad per loadReward call and passes its lifecycle to a
 * RewardResultListener. loadReward resets the per-load state, builds a RewardVideoAd with this
 * object as listener, applies the userId and extra options, and starts loading. SDK callbacks then
 * set adStatus (-1 pending, 1 cached, 0 failed) and loadTotalTime, forward events to the listener,
 * and report exposure and click on a background thread. showReward plays the built ad or returns
 * an error if none exists. getResult sums up the last load as JSON.
 */
package io.dcloud.feature.ad.bd;

import android.app.Activity;

import com.baidu.mobads.sdk.api.RewardVideoAd;

import io.dcloud.common.adapter.util.Logger;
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

public class ADBDRewardModule extends IRewardModule implements RewardVideoAd.RewardVideoAdListener {
	private String adpid;
	private String dcloudAdid;
	private Activity mActivityUseByReward;
	private boolean isReward = false;// 是否已回调激励验证
	private IADBaseModule.RewardResultListener listener;
	/**
	 * Keeps the constructor options, which are read for "userId", "extra" and "_ext_".
	 */
	private JSONObject urlCallback;
	/**
	 * Set by the failure callbacks. getResult includes it only while adStatus is 0.
	 */
	private JSONObject errorJson;
	public RewardVideoAd rewardVideoAd;
	/**
	 * Start of the current load in milliseconds. It is 0 until loadReward reaches the SDK call.
	 */
	public long loadTime = 0;

	/**
	 * adpid and dcloudAdid are set later by loadReward, not here.
	 */
	public ADBDRewardModule(String adid, JSONObject options, Activity activity) {
		AD_TAG = "bd";
		urlCallback = options;
		mActivityUseByReward = activity;
	}

	/**
	 * @param pointType 状态上报： 40 曝光; 41 点击; 下载不在其中
	 *
	 * */
	private void commitData(final int pointType) {

		// The ext map is built on the calling thread, and only the report itself runs on the
		// thread pool.
		final HashMap exData = new HashMap();
		if (null != urlCallback) {
			String ext = urlCallback.optString("_ext_");
			if (!PdrUtil.isEmpty(ext)) {
				exData.put("ext", ext);
			}
		}

		ThreadPool.self().addThreadTask(new Runnable() {
			public void run() {
				String dcloudAppid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
				String dcloudAdpid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
				TestUtil.PointTime.commitTid(mActivityUseByReward, dcloudAppid, "88", dcloudAdpid, pointType, BDAdInitManager.getInstance().getAppKey(), adpid, dcloudAdid, exData);

			}
		});
	}
	
	@Override
	public void loadReward(String adpid, String adpid_dcloud, JSONObject extra, IADBaseModule.RewardResultListener listener) {
		// Clears the previous load's timing, error, status and reward flag, so a reused module
		// does not report stale results.
		loadTime = 0;
		loadTotalTime = 0;
		errorJson = null;
		adStatus = -1;
		this.adpid = adpid;
		this.dcloudAdid = adpid_dcloud;
		isReward = false;
		this.listener = listener;
		// An empty ad id triggers error -9999 before the SDK is initialized or a new ad is built.
		if (PdrUtil.isEmpty(adpid)) {
			listener.error(-9999, mActivityUseByReward.getString(R.string.dcloud_ad_error_adpid_null), false);
			return;
		}

		BDAdInitManager.getInstance().init(mActivityUseByReward);
		rewardVideoAd = new RewardVideoAd(mActivityUseByReward, adpid, this);
		// 下载确认策略
		rewardVideoAd.setDownloadAppConfirmPolicy(1);
		rewardVideoAd.setShowDialogOnSkip(true);
		rewardVideoAd.setUseRewardCountdown(true);
		if (urlCallback != null) {
			if (urlCallback.has("userId")) {
				rewardVideoAd.setUserId(urlCallback.optString("userId"));
			}
			if (urlCallback.has("extra")) {
				rewardVideoAd.setExtraInfo(urlCallback.optString("extra"));
			}
		}
		// Set immediately before load(), so loadTotalTime covers only the SDK's loading.
		loadTime = System.currentTimeMillis();
		rewardVideoAd.load();
	}


	
	@Override // 广告加载成功
	public void onAdLoaded() {

	}

	@Override // 广告服务端验证激励回调
	public void onRewardVerify(boolean verify) {
		// Only a passed verification makes a later close count as rewarded.
		isReward = verify;
		if (listener != null) {
			listener.verify("{'provider':'bd','isValid':" + verify + "}");
		}
	}
	

	@Override // 广告点击时回调
	public void onAdClick() {
		commitData(41);
		if (listener != null) {
			listener.click();
		}
	}

	@Override // 广告关闭时回调
	public void onAdClose(float playScale) {
		if (listener != null) {
			// Counts as rewarded when the play scale is exactly 1 or verification passed. For
			// example, 0.8 with verify true gives true, and 0.8 unverified gives false.
			listener.close(playScale == 1 || isReward);
		}
	}

	@Override
	public void onAdFailed(String errorMsg) {
		Logger.e("ADBDRewardModule", errorMsg);
		errorJson = new JSONObject();
		try {
			// The JSON records code 0, while the listener receives Integer.MIN_VALUE.
			errorJson.put("code", 0);
			errorJson.put("msg", errorMsg);
		} catch (JSONException e) {
		}
		// adStatus 0 marks failure, and the elapsed time is measured from loadTime.
		adStatus = 0;
		loadTotalTime = System.currentTimeMillis() - loadTime;
		if (listener != null) {
			listener.error(Integer.MIN_VALUE, errorMsg, false);
		}

	}

	@Override
	public void onAdSkip(float playScale) {

	}

	@Override // 广告曝光时回调
	public void onAdShow() {
		commitData(40);
		// Adds to the stored show count under the DCloud ad id with provider "bd".
		AdSplashUtil.saveADShowCount(dcloudAdid, "bd");
	}

	@Override
	public void onVideoDownloadFailed() {
		errorJson = new JSONObject();
		try {
			errorJson.put("code", -3030002);
			errorJson.put("msg", "缓存物料失败DownloadFailed");
		} catch (JSONException e) {
		}
		adStatus = 0;
		loadTotalTime = System.currentTimeMillis() - loadTime;
		if (listener != null) {
			listener.error(-3030002, "缓存物料失败DownloadFailed", false);
		}
	}

	@Override // 广告视频缓存完成回调
	public void onVideoDownloadSuccess() {
		// The ad counts as ready only once the video is cached. listener.load fires here, not in
		// onAdLoaded.
		adStatus = 1;
		loadTotalTime = System.currentTimeMillis() - loadTime;
		if (listener != null) {
			listener.load();
		}
	}

	@Override
	public void playCompletion() {

	}

	@Override
	public void showReward() {
		// Without a loaded ad, or after destroyReward, this reports -9999 with the flag set to
		// true.
		if (rewardVideoAd != null) {
			rewardVideoAd.show();
		} else {
			if (listener != null) {
				listener.error(-9999, mActivityUseByReward.getString(R.string.dcloud_ad_error_load_first),
						true);
			}
		}

	}
	
	@Override
	public void destroyReward() {
		if (rewardVideoAd != null) {
			// Only drops the reference, so a later showReward reports the load-first error.
			rewardVideoAd = null;
		}
	}
	
	@Override
	public JSONObject getResult() {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("mediaId", BDAdInitManager.getInstance().getAppKey());
			resultJson.put("slotId", adpid);
			resultJson.put("provider", "bd");
			resultJson.put("ret", adStatus);
			// errMsg is included only for a failed load that recorded an error.
			if (adStatus == 0) {
				if (errorJson != null) {
					resultJson.put("errMsg", errorJson);
				}
			}
			// Here the tid is a number, while commitData passes it as the string "88".
			resultJson.put("tid", 88);
			resultJson.put("time", loadTotalTime);
		} catch (JSONException e) {
		}
		return resultJson;
	}
}
