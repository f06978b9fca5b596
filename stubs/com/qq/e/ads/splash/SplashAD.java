// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// A splash: fetchAdOnly loads it; showAd puts its view in the container, which reports present,
// exposure, click (when tapped), the last tick and dismissal (removing the view).
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import adsim.AdSim;

public class SplashAD {
    private final Activity activity;
    private final String posId;
    private final SplashADListener l;
    private long expires;

    public SplashAD(Activity activity, String posId, SplashADListener l) {
        this.activity = activity;
        this.posId = posId;
        this.l = l;
    }

    public void fetchAdOnly() {
        AdError e = GDTAdSdk.refusal("splash", posId);
        AdSim.post(() -> {
            if (e != null) {
                l.onNoAD(e);
            } else {
                expires = System.currentTimeMillis() + AdSim.lifetimeMs;
                l.onADLoaded(expires);
            }
        });
    }

    public boolean isValid() {
        return System.currentTimeMillis() < expires;
    }

    public void showAd(ViewGroup container) {
        View v = AdSim.view(activity, "GDT splash " + posId, l::onADClicked, null);
        AdSim.onAttach(v, () -> {
            l.onADPresent();
            l.onADExposure();
            AdSim.post(() -> l.onADTick(0));
            AdSim.post(() -> {
                container.removeView(v);
                l.onADDismissed();
            });
        });
        container.addView(v);
    }

    public int getECPM() { return AdSim.ecpm; }
    public void sendWinNotification(int price) { AdSim.report("gdt win " + price); }
    public void sendLossNotification(int price, int reason, String adnId) { AdSim.report("gdt loss " + price + " reason " + reason); }
}
