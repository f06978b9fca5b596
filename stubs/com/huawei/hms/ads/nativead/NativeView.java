// Stand-in for the Huawei HMS Ads kit, com.huawei.hms.ads: plain, no network; see adsim.AdSim.
// The view a native ad is shown in: once the ad is set, it reports the impression when on screen
// and a click when it or its title is tapped.
package com.huawei.hms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import adsim.AdSim;

public class NativeView extends FrameLayout {
    private View title;

    public NativeView(Context context) {
        super(context);
    }

    public void setTitleView(View v) { title = v; }

    public void setNativeAd(NativeAd ad) {
        setOnClickListener(v -> ad.listener.onAdClicked());
        if (title != null) title.setOnClickListener(v -> ad.listener.onAdClicked());
        AdSim.onAttach(this, ad.listener::onAdImpression);
    }
}
