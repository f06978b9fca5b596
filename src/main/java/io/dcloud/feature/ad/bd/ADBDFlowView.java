/*
 * Wraps one Baidu express (template) feed ad response as the flow view shown inside an AdFlowView
 * host. bind only stores the entry, while renderBind also makes this object the response's dislike
 * and interaction listener and asks the SDK to render it. When rendering succeeds, the SDK calls
 * back onAdRenderSuccess, which places the rendered view in the host using the host's inner width
 * and margins. setStyle later moves or re-attaches that view. Exposure and click callbacks send a
 * report point on a background thread, and click, render and dislike events go on to the host's
 * listeners.
 */
package io.dcloud.feature.ad.bd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.ExpressResponse;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.ad.IAdEntry;

import java.util.HashMap;

import org.json.JSONObject;

public class ADBDFlowView extends IADFlowView
		implements ExpressResponse.ExpressDislikeListener, ExpressResponse.ExpressInteractionListener {
	/**
	 * Stays null until the first successful render, and setStyle does nothing while it is null.
	 */
	public View nativeView;// 模板渲染成功后的广告View
	private Context mContext;
	private AdFlowView parentView;
	private IWebview mWebView;
	private IAdEntry adEntry;
	/**
	 * Holds entry.getAd(). render casts it to ExpressResponse, so render is reached only after
	 * renderBind's instanceof check.
	 */
	private Object adData;
	private String mAdpid;
	private String mDcloudAdpid;

	
	public ADBDFlowView(AdFlowView adFlowView, String adpid, String dcloudAdid) {
		parentView = adFlowView;
		mWebView = adFlowView.getIWebview();
		mContext = adFlowView.getContext();
		mAdpid = adpid;
		mDcloudAdpid = dcloudAdid;
	}
	
	/**
	 * Both listeners are registered before render() so that the render success or failure
	 * callbacks reach this object.
	 */
	private void render() { //设置监听并渲染模板广告
		ExpressResponse expressResponse = (ExpressResponse)adData;
		expressResponse.setAdDislikeListener(this);
		expressResponse.setInteractionListener(this);
		expressResponse.render();
	}
	
	@Override
	public Object getADData() {
		return null;
	}
	
	@Override
	public void bind(IAdEntry entry) { //只保存广告数据，不渲染
		adEntry = entry;
		adData = entry.getAd();
	}
	
	@Override
	public void renderBind(IAdEntry entry) { //保存广告数据并重新渲染广告模板
		adEntry = entry;
		adData = entry.getAd();
		if (adData instanceof ExpressResponse) {
			render();
		}
	}
	
	@Override
	public void changeDownloadStatus() {
		
	}
	
	@Override
	public void clearNativeViewData() {
		
	}
	
	@Override
	public void configurationChange() {
		
	}
	
	@Override
	public void setStyle(JSONObject styles, boolean animate) {
		if (nativeView != null) {
			// Uses mInnerWidth exactly as it is, while onAdRenderSuccess falls back to
			// MATCH_PARENT. With mInnerWidth 0 the view here gets width 0.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(parentView.mInnerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = parentView.mInnerTop;
			params.leftMargin = parentView.mInnerLeft;
			// A view that already has a parent only gets new layout params, because Android throws
			// when a view with a parent is added again.
			if (nativeView.getParent() != null) {
				nativeView.setLayoutParams(params);
			} else {
				parentView.addView(nativeView, params);
			}
		}
	}
	
	@Override // 广告点击
	public void onAdClick() {
		commitData(41);
		parentView.callClickedListener();
	}
	
	@Override // 渲染广告失败
	public void onAdRenderFail(View view, String errorMsg, int errorCode) {
		// A failure is reported as status -1 with a zero size.
		parentView.callRenderingListener(-1, 0, 0);
	}
	
	@Override // 广告曝光
	public void onAdExposed() {
		commitData(40);
	}
	
	@Override // 渲染广告成功
	public void onAdRenderSuccess(View view, float width, float height) {
		// The rendered size is truncated to int, so 320.6f becomes 320.
		parentView.callRenderingListener(0, (int) width, (int) height);
		// Removes the view from an earlier render so that a repeated renderBind replaces the ad
		// instead of stacking a second view.
		parentView.removeView(nativeView);
		nativeView = view;
		// A non-positive inner width falls back to MATCH_PARENT. For example, mInnerWidth 0 fills
		// the host's width.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				parentView.mInnerWidth > 0 ? parentView.mInnerWidth : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = parentView.mInnerTop;
        params.leftMargin = parentView.mInnerLeft;
		parentView.addView(nativeView, params);
	}
	
	@Override // 用户点击联盟
	public void onAdUnionClick() {
	
	}
	
	@Override // 点击不喜欢选项，关闭广告
	public void onDislikeItemClick() {
		// The host receives an empty reason string.
		parentView.callDislikeListener("");
	}
	
	@Override
	public void onDislikeWindowClose() {
		//关闭Dislike弹窗时回调
	}
	
	@Override
	public void onDislikeWindowShow() {
		//打开Dislike弹窗时回调
	}
	
	/**
	 * Reads the app id and ad id from the SP bundle and adds the entry's ext when it is non-empty.
	 * It then commits the point with the Baidu app key and both ad ids. All of this runs on the
	 * thread pool, and adEntry is read when the task runs, so the entry bound at that moment is
	 * the one reported.
	 */
	private void commitData(final int pointType) {
		/**
		 * pointType: 40曝光上报; 41点击上报
		 *
		 * */
		ThreadPool.self().addThreadTask(new Runnable() {
			public void run() {
				String dcloudAppid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
				String dcloudAdpid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
				HashMap<String, Object> exData = new HashMap<>();
				if (!PdrUtil.isEmpty(adEntry.getExt())) {
					exData.put("ext", adEntry.getExt());
				}
				TestUtil.PointTime.commitTid(mContext, dcloudAppid, "78", dcloudAdpid, pointType, BDAdInitManager.getInstance().getAppKey(), mAdpid, mDcloudAdpid, exData);
			}
		});
		
	}
	
}
