// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// An express feed ad's view: render() fills it; it reports exposure once on screen, a click when
// tapped, and its close mark closes it.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adsim.AdSim;

public class NativeExpressADView extends FrameLayout {
    private final String name;
    private final NativeExpressADListener l;

    NativeExpressADView(Context context, String name, NativeExpressADListener l) {
        super(context);
        this.name = name;
        this.l = l;
        AdSim.onAttach(this, () -> l.onADExposure(this));
    }

    public void render() {
        AdSim.post(() -> {
            removeAllViews();
            addView(AdSim.view(getContext(), "GDT express " + name, () -> l.onADClicked(this), () -> {
                if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
                l.onADClosed(this);
            }));
            l.onRenderSuccess(this);
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
