// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
// A reward video: load reports loaded then the video cached; show plays show, click (when
// tapped), completion, reward verify and close with the whole video played; before the load ends
// it shows nothing.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;

import adsim.AdSim;

public class RewardVideoAd {
    public interface RewardVideoAdListener {
        void onAdLoaded();
        void onRewardVerify(boolean verify);
        void onAdClick();
        void onAdClose(float playScale);
        void onAdFailed(String msg);
        void onAdSkip(float playScale);
        void onAdShow();
        void onVideoDownloadFailed();
        void onVideoDownloadSuccess();
        void playCompletion();
    }

    private final Context context;
    private final String placeId;
    private final RewardVideoAdListener l;
    private String userId;
    private String extra;
    private boolean loaded;

    public RewardVideoAd(Context context, String placeId, RewardVideoAdListener l) {
        this.context = context;
        this.placeId = placeId;
        this.l = l;
    }

    /**
     * These three setters do nothing here, whereas the Baidu SDK keeps each setting for the video
     * it shows.
     */
    public void setDownloadAppConfirmPolicy(int policy) { }
    public void setShowDialogOnSkip(boolean b) { }
    public void setUseRewardCountdown(boolean b) { }
    public void setUserId(String id) { userId = id; }
    public void setExtraInfo(String e) { extra = e; }

    public void load() {
        String no = BDAdConfig.refusal("reward userId=" + userId + " extra=" + extra, placeId);
        AdSim.post(() -> {
            if (no != null) {
                l.onAdFailed(no);
            } else {
                loaded = true;
                l.onAdLoaded();
                l.onVideoDownloadSuccess();
            }
        });
    }

    public void show() {
        if (!loaded) {
            AdSim.report("bd reward show before the load ended: nothing shown");
            return;
        }
        loaded = false;
        Activity a = (Activity) context;
        // This stub always reports the whole video played (1f) and a granted reward, with no skip
        // path.
        AdSim.play(a, AdSim.view(a, "BD reward " + placeId, l::onAdClick, null),
                l::onAdShow, l::playCompletion, () -> l.onRewardVerify(true), () -> l.onAdClose(1f));
    }
}
