// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
// An express feed ad: render() builds its view and reports it; the view reports exposure once on
// screen, a click when tapped, and its close mark the dislike choice.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;

import adsim.AdSim;

public class ExpressResponse {
    public interface ExpressDislikeListener {
        void onDislikeItemClick();
        void onDislikeWindowClose();
        void onDislikeWindowShow();
    }

    public interface ExpressInteractionListener {
        void onAdClick();
        void onAdExposed();
        void onAdRenderFail(View view, String msg, int code);
        void onAdRenderSuccess(View view, float width, float height);
        void onAdUnionClick();
    }

    private final View view;
    private ExpressDislikeListener dislike;
    private ExpressInteractionListener l;

    ExpressResponse(Context context, String placeId) {
        view = AdSim.view(context, "BD express " + placeId, () -> l.onAdClick(), () -> {
            dislike.onDislikeWindowShow();
            dislike.onDislikeItemClick();
            dislike.onDislikeWindowClose();
        });
        AdSim.onAttach(view, () -> l.onAdExposed());
    }

    public void setAdDislikeListener(ExpressDislikeListener l) { dislike = l; }
    public void setInteractionListener(ExpressInteractionListener l) { this.l = l; }

    /**
     * This stub always reports success, at screen width by 120 px, both divided by density (60 dp
     * at density 2). The Baidu SDK can also report a render failure.
     */
    public void render() {
        float density = view.getResources().getDisplayMetrics().density;
        AdSim.post(() -> l.onAdRenderSuccess(view, view.getResources().getDisplayMetrics().widthPixels / density, 120 / density));
    }
}
