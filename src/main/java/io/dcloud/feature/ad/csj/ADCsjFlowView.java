/*
 * Fits a CSJ express feed ad into the host's AdFlowView. bind stores the entry and its raw ad.
 * renderBind also makes this object the interaction and dislike listener and asks the ad to
 * render, and the render callback swaps the new view into the host at the inner margins. setStyle
 * later applies those margins again, and show and click events are reported in a background task.
 */
package io.dcloud.feature.ad.csj;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.HashMap;

import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.ad.IAdEntry;
import io.dcloud.feature.gg.AdSplashUtil;

import org.json.JSONObject;

/**
 * Shows a CSJ express feed ad in the host's AdFlowView: renders the template, adds its view at
 * the inner position, and reports rendering, clicks and dislikes. getADData is the raw ad.
 */
public class ADCsjFlowView extends IADFlowView
        implements TTNativeExpressAd.AdInteractionListener, TTAdDislike.DislikeInteractionCallback {
    /**
     * The view currently added to parentView; null until the first render succeeds.
     */
    public View nativeView;
    private final Context mContext;
    private final AdFlowView parentView;
    private IAdEntry adEntry;
    private Object adData;
    private final String mAdpid;
    private final String mDcloudAdpid;

    public ADCsjFlowView(AdFlowView adFlowView, String adpid, String dcloudAdid) {
        parentView = adFlowView;
        mContext = adFlowView.getContext();
        mAdpid = adpid;
        mDcloudAdpid = dcloudAdid;
    }

    @Override
    public Object getADData() {
        return adData;
    }

    @Override
    public void bind(IAdEntry entry) {
        adEntry = entry;
        adData = entry.getAd();
    }

    @Override
    public void renderBind(IAdEntry entry) {
        bind(entry);
        // Only a TTNativeExpressAd can be rendered; any other ad object reports a render failure
        // (-1, size 0x0) to the host.
        if (adData instanceof TTNativeExpressAd) {
            TTNativeExpressAd ad = (TTNativeExpressAd) adData;
            ad.setExpressInteractionListener(this);
            // The dislike callback needs an Activity, so it is set only when the host view's
            // context is one; otherwise no dislike is reported.
            if (mContext instanceof Activity) {
                ad.setDislikeCallback((Activity) mContext, this);
            }
            ad.render();
        } else {
            parentView.callRenderingListener(-1, 0, 0);
        }
    }

    private FrameLayout.LayoutParams params() {
        // Example: mInnerWidth 600 gives a view 600px wide, while 0 or less fills the parent's
        // width; height always wraps content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                parentView.mInnerWidth > 0 ? parentView.mInnerWidth : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = parentView.mInnerTop;
        params.leftMargin = parentView.mInnerLeft;
        return params;
    }

    @Override
    public void setStyle(JSONObject styles, boolean animate) {
        // Before any render succeeds there is no view, so style changes are ignored; a view
        // already in a parent only gets new params, and one not yet attached is added.
        if (nativeView != null) {
            if (nativeView.getParent() != null) {
                nativeView.setLayoutParams(params());
            } else {
                parentView.addView(nativeView, params());
            }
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
    public void onRenderSuccess(View view, float width, float height) {
        // Removes the previously shown view, if any, so that rendering again leaves one ad view in
        // the host.
        parentView.removeView(nativeView);
        nativeView = view;
        // The rendered view may already be attached elsewhere, and addView throws for a view that
        // still has a parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        parentView.addView(view, params());
        // The size is reported as truncated ints, e.g. 360.7 becomes 360.
        parentView.callRenderingListener(0, (int) width, (int) height);
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        parentView.callRenderingListener(-1, 0, 0);
    }

    @Override
    public void onAdShow(View view, int type) {
        // commitData gets point type 40 here and 41 on click.
        commitData(40);
        AdSplashUtil.saveADShowCount(mDcloudAdpid, "csj");
    }

    @Override
    public void onAdClicked(View view, int type) {
        commitData(41);
        parentView.callClickedListener();
    }

    @Override
    public void onAdDismiss() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onSelected(int position, String value, boolean enforce) {
        // Passes the chosen dislike reason text to the host; position and enforce are not used.
        parentView.callDislikeListener(value);
    }

    @Override
    public void onCancel() {
    }

    private void commitData(final int pointType) {
        // ext is read on the calling thread; a null entry gives "", which then adds no "ext" key.
        final String ext = adEntry == null ? "" : adEntry.getExt();
        // Reading the saved bundle data and the commit both run off the calling thread, in the
        // shared pool.
        ThreadPool.self().addThreadTask(() -> {
            String dcloudAppid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "appid");
            String dcloudAdpid = SP.getBundleData("_adio.dcloud.feature.ad.dcloud.ADHandler", "adid");
            HashMap<String, Object> exData = new HashMap<>();
            if (!PdrUtil.isEmpty(ext)) {
                exData.put("ext", ext);
            }
            TestUtil.PointTime.commitTid(mContext, dcloudAppid, "73", dcloudAdpid, pointType, CSJAdInitManager.getInstance().getAppKey(), mAdpid, mDcloudAdpid, exData);
        });
    }
}
