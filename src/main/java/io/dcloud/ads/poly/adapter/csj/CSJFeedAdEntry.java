/*
 * Wraps one native express feed ad from the ad SDK as a FeedAdEntry and forwards the SDK's render,
 * show, click and dislike callbacks to the entry's listener. The caller hands in the SDK object
 * through setAdEntry and then calls render, which makes this object the interaction listener and
 * starts rendering. After onRenderSuccess the view is fetched with getExpressAdView, which also
 * registers the dislike callback. Choosing a dislike option detaches the view and reports a close.
 * Both render and getExpressAdView stop with a show error while the view they last returned is
 * still attached to a parent.
 */
package io.dcloud.ads.poly.adapter.csj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.FeedAdEntry;
import io.dcloud.ads.core.util.MainHandlerUtil;

public class CSJFeedAdEntry extends FeedAdEntry implements TTNativeExpressAd.AdInteractionListener,
        TTAdDislike.DislikeInteractionCallback {

    /**
     * Holds the last view returned by getExpressAdView. Whether it has a parent is how render and
     * getExpressAdView decide that the ad is already on screen.
     */
    public View adView;

    public CSJFeedAdEntry(DCloudAdSlot slot, Activity context) {
        super(slot, context);
    }

    /**
     * Held as Object and type-checked on every use. Anything other than a TTNativeExpressAd makes
     * render report onRenderFail and makes getExpressAdView return null.
     */
    public Object nativeAd;

    @Override
    public void destroy() {
        if (nativeAd instanceof TTNativeExpressAd) {
            ((TTNativeExpressAd) nativeAd).destroy();
        }
        // Once this is cleared, a later render call takes the else branch and reports
        // onRenderFail.
        nativeAd = null;
    }

    @Override
    public View getExpressAdView(@NonNull Activity context) {
        // Returning the same view a second time while it is attached would give it two parents, so
        // this reports onShowError and returns null instead.
        if (adView != null && adView.getParent() != null) {
            if (getListener() != null) {
                getListener().onShowError();
            }
            return null;
        }
        if (nativeAd instanceof TTNativeExpressAd) {
            ((TTNativeExpressAd) nativeAd).setDislikeCallback(context, this);
            return adView = ((TTNativeExpressAd) nativeAd).getExpressAdView();
        }
        return null;
    }

    @Override
    public String getType() {
        return "csj";
    }

    @Override
    public void onAdClicked(View view, int type) {
        setClick();
        if (getListener() != null) {
            getListener().onClicked();
        }
    }

    @Override
    public void onAdShow(View view, int type) {
        setShow();
        if (getListener() != null) {
            getListener().onShow();
        }
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        if (getListener() != null) {
            getListener().onRenderFail();
        }
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // Posted to the main handler, so the listener runs on the main thread whichever thread the
        // SDK calls from.
        MainHandlerUtil.getMainHandler().post(() -> {
            if (getListener() != null) {
                getListener().onRenderSuccess();
            }
        });

    }

    @Override
    public void onSelected(int position, String value, boolean enforce) {
        // Removing the view from its parent here clears the attached-view guard, so render and
        // getExpressAdView can run again afterwards.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if (getListener() != null)
            getListener().onClosed(value);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onAdDismiss() {
    }

    public void setAdEntry(Object obj) {
        nativeAd = obj;
    }

    @Override
    public void render() {
        if (adView != null && adView.getParent() != null) {
            if (getListener() != null) {
                getListener().onRenderFail();
                getListener().onShowError();
            }
            return;
        }
        // Registering this object before render() ensures the render result callbacks reach
        // onRenderSuccess or onRenderFail above.
        if (nativeAd instanceof TTNativeExpressAd) {
            ((TTNativeExpressAd) nativeAd).setExpressInteractionListener(CSJFeedAdEntry.this);
            ((TTNativeExpressAd) nativeAd).render();
        } else {
            if (getListener() != null) {
                getListener().onRenderFail();
            }
        }
    }

    @Override
    public void onShow() {
    }
}
