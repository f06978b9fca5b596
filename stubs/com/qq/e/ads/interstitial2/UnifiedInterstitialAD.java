// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// An interstitial (loadAD/show, over the activity it was made with) or full-screen video
// (loadFullScreenAD/showFullScreenAD): loading reports receive, cached and render success;
// showing plays opened, exposure, click (when tapped), video start and end, closed.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.managers.GDTAdSdk;

import adsim.AdSim;

public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener l;
    private UnifiedInterstitialMediaListener media;
    private long expires;
    private String kind;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener l) {
        this.activity = activity;
        this.posId = posId;
        this.l = l;
    }

    /**
     * The option is ignored in this stub, unlike the GDT SDK, which applies it to the ad's video
     * playback.
     */
    public void setVideoOption(VideoOption o) { }
    public void setMediaListener(UnifiedInterstitialMediaListener m) { media = m; }
    public void loadAD() { load("interstitial"); }
    public void loadFullScreenAD() { load("fullscreen"); }

    private void load(String kind) {
        this.kind = kind;
        AdError e = GDTAdSdk.refusal(kind, posId);
        AdSim.post(() -> {
            if (e != null) {
                l.onNoAD(e);
            } else {
                expires = System.currentTimeMillis() + AdSim.lifetimeMs;
                l.onADReceive();
                l.onVideoCached();
                l.onRenderSuccess();
            }
        });
    }

    public boolean isValid() {
        return System.currentTimeMillis() < expires;
    }

    public void show() { play(activity); }
    public void showFullScreenAD(Activity a) { play(a); }

    private void play(Activity a) {
        AdSim.play(a, AdSim.view(a, "GDT " + kind + " " + posId, l::onADClicked, null),
                () -> {
                    l.onADOpened();
                    l.onADExposure();
                    if (media != null) media.onVideoStart();
                }, () -> { if (media != null) media.onVideoComplete(); }, l::onADClosed);
    }

    public int getECPM() { return AdSim.ecpm; }
    public void sendWinNotification(int price) { AdSim.report("gdt win " + price); }
    public void sendLossNotification(int price, int reason, String adnId) { AdSim.report("gdt loss " + price + " reason " + reason); }
}
