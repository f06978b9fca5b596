// Stand-in for the CSJ (Pangle) ad SDK, com.bytedance.sdk.openadsdk: plain, no network; see adsim.AdSim.
// Loads: answers on the main thread with ads for a well-formed code id (adCount of them for
// lists; a feed request for 0 gets an empty list), or an error: 4000 before start-up, 40006 for an empty or malformed code id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import adsim.AdSim;

public class TTAdNative {
    public interface SplashAdListener {
        void onError(int code, String message);
        void onTimeout();
        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
        void onFullScreenVideoCached();
        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface ErrorListener {
        void onError(int code, String message);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    private boolean refused(String kind, AdSlot slot, ErrorListener l) {
        AdSim.report("csj load " + kind + " " + slot);
        if (!TTAdSdk.isInitSuccess()) {
            AdSim.post(() -> l.onError(4000, "sdk not initialised"));
            return true;
        }
        if (!AdSim.wellFormed(slot.codeId)) {
            AdSim.post(() -> l.onError(40006, "code id invalid: " + slot.codeId));
            return true;
        }
        return false;
    }

    /**
     * onTimeout is never called in this stub, whereas the CSJ SDK calls it when a splash load
     * outlasts its timeout.
     */
    public void loadSplashAd(AdSlot slot, SplashAdListener l) {
        if (!refused("splash", slot, l::onError)) {
            AdSim.post(() -> l.onSplashAdLoad(new TTSplashAd(context, slot)));
        }
    }

    /**
     * The load and both cached callbacks arrive together in one post, whereas the CSJ SDK reports
     * caching only once the video has downloaded.
     */
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        if (!refused("reward", slot, l::onError)) {
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            AdSim.post(() -> {
                l.onRewardVideoAdLoad(ad);
                l.onRewardVideoCached();
                l.onRewardVideoCached(ad);
            });
        }
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        if (!refused("fullscreen", slot, l::onError)) {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot);
            AdSim.post(() -> {
                l.onFullScreenVideoAdLoad(ad);
                l.onFullScreenVideoCached();
                l.onFullScreenVideoCached(ad);
            });
        }
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener l) {
        if (!refused("express", slot, l::onError)) {
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) ads.add(new TTNativeExpressAd(context, slot, i));
            AdSim.post(() -> l.onNativeExpressAdLoad(ads));
        }
    }

    /**
     * Loads the same express ads as loadNativeExpressAd here, whereas the CSJ SDK loads draw-feed
     * ads, which are full-screen vertical videos.
     */
    public void loadExpressDrawFeedAd(AdSlot slot, NativeExpressAdListener l) {
        loadNativeExpressAd(slot, l);
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener l) {
        if (!refused("feed", slot, l::onError)) {
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < slot.adCount; i++) ads.add(new TTFeedAd(slot, i));
            AdSim.post(() -> l.onFeedAdLoad(ads));
        }
    }
}
