// Stand-in for the Kuaishou ad SDK, com.kwad.sdk.api: plain, no network; see adsim.AdSim.
// Loads: ads for a position id above 0 once started; else 40001 (not started) or 40003 (no ad).
package com.kwad.sdk.api;

import java.util.ArrayList;
import java.util.List;

import adsim.AdSim;

public class KsLoadManager {
    public interface RewardVideoAdListener {
        void onError(int code, String msg);
        void onRewardVideoResult(List<KsRewardVideoAd> ads);
        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);
        void onRequestResult(int count);
        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    private static boolean refused(String kind, KsScene scene, SplashScreenAdListener l, RewardVideoAdListener r) {
        AdSim.report("ks load " + kind + " " + scene);
        // Only a missing start-up or a posId of 0 or less fails here, without any network request;
        // the Kuaishou SDK also fails on network or server errors.
        int code = KsAdSDK.appId == null ? 40001 : scene.posId <= 0 ? 40003 : 0;
        if (code == 0) return false;
        String msg = code == 40001 ? "sdk not initialised" : "no ad for posId " + scene.posId;
        AdSim.post(() -> { if (l != null) l.onError(code, msg); else r.onError(code, msg); });
        return true;
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener l) {
        if (refused("reward", scene, null, l)) return;
        List<KsRewardVideoAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, scene.adNum); i++) ads.add(new KsRewardVideoAd(scene));
        AdSim.post(() -> {
            l.onRewardVideoResult(ads);
            l.onRewardVideoAdLoad(ads);
        });
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener l) {
        if (refused("splash", scene, l, null)) return;
        AdSim.post(() -> {
            l.onRequestResult(1);
            l.onSplashScreenAdLoad(new KsSplashScreenAd(scene));
        });
    }
}
