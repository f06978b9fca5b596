// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// An express (template) feed ad: render() builds its view at the accepted size (dp) and reports
// it; the view reports the show once on screen, a click when tapped, and its close mark opens
// the dislike choice, answered with the first reason.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import adsim.AdSim;

public class TTNativeExpressAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderFail(View view, String msg, int code);
        void onRenderSuccess(View view, float width, float height);
        void onAdDismiss();
    }

    private final AdSlot slot;
    private final View view;
    private AdInteractionListener l;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot, int index) {
        this.slot = slot;
        view = AdSim.view(context, "CSJ express " + slot.codeId + " #" + index, () -> l.onAdClicked(getExpressAdView(), 3), () -> {
            if (dislike != null) {
                dislike.onShow();
                dislike.onSelected(0, "not interested", false);
            }
        });
        AdSim.onAttach(view, () -> l.onAdShow(view, 3));
    }

    public void setExpressInteractionListener(AdInteractionListener l) {
        this.l = l;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback cb) {
        dislike = cb;
    }

    public void render() {
        AdSim.post(() -> {
            if (destroyed) {
                l.onRenderFail(view, "ad destroyed", 106);
            } else {
                // A height of 0 gives a fixed 120 here, whereas the CSJ SDK reports the height of
                // the rendered template.
                float h = slot.expressHeight > 0 ? slot.expressHeight : 120;
                l.onRenderSuccess(view, slot.expressWidth, h);
            }
        });
    }

    public View getExpressAdView() {
        return view;
    }

    public int getImageMode() {
        return 3;
    }

    public int getInteractionType() {
        return 3;
    }

    /**
     * Only sets a flag, so a later render fails with 106, whereas the CSJ SDK releases the ad.
     */
    public void destroy() {
        destroyed = true;
    }
}
