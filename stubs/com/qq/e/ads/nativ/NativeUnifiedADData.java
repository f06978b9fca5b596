// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// A self-rendered video ad (not an app ad): once bound, its container reports exposure when on
// screen and each clickable view a click; its media view plays start then completion.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;

import adsim.AdSim;

public class NativeUnifiedADData {
    /** A 1x1 grey PNG, so the icon loads with no network. */
    private static final String ICON = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==";
    private final String name;
    private NativeADEventListener l;
    private boolean destroyed;

    NativeUnifiedADData(String name) {
        this.name = name;
    }

    public void setNativeAdEventListener(NativeADEventListener l) { this.l = l; }
    public String getTitle() { return "GDT draw " + name; }
    public String getDesc() { return "Draw video ad " + name; }
    public String getIconUrl() { return ICON; }
    public boolean isAppAd() { return false; }
    public int getAppStatus() { return 0; }
    public int getProgress() { return 0; }
    public void destroy() { destroyed = true; }

    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                             List<View> clickable, List<View> custom) {
        for (View v : clickable) v.setOnClickListener(x -> l.onADClicked());
        if (custom != null) for (View v : custom) v.setOnClickListener(x -> l.onADClicked());
        AdSim.onAttach(container, () -> { if (!destroyed) l.onADExposed(); });
    }

    /**
     * The VideoOption is ignored here, unlike the GDT SDK, which uses it for the media view's
     * playback.
     */
    public void bindMediaView(MediaView view, VideoOption option, NativeADMediaListener m) {
        AdSim.onAttach(view, () -> {
            m.onVideoInit();
            m.onVideoReady();
            m.onVideoStart();
            AdSim.post(m::onVideoCompleted);
        });
    }
}
