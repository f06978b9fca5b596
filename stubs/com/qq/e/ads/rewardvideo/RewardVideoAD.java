// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// A reward video: showing it plays show, exposure, click (when tapped), video end, the reward
// (its transaction id and the verification options given) and close.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import adsim.AdSim;

/**
 * In this stub the constructor's activity goes unused, and loads, shows and win or loss notices
 * run locally through AdSim instead of reaching the GDT servers as the real SDK does; the loss
 * notice also drops adnId.
 */
public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener l;
    private ServerSideVerificationOptions options;
    private long expires;

    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener l) {
        this.posId = posId;
        this.l = l;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions o) {
        options = o;
        AdSim.report("gdt reward verification userId=" + o.userId + " customData=" + o.customData);
    }

    public void loadAD() {
        AdError e = GDTAdSdk.refusal("reward", posId);
        AdSim.post(() -> {
            if (e != null) {
                l.onError(e);
            } else {
                expires = System.currentTimeMillis() + AdSim.lifetimeMs;
                l.onADLoad();
                l.onVideoCached();
            }
        });
    }

    public boolean isValid() {
        return System.currentTimeMillis() < expires;
    }

    public void showAD(Activity activity) {
        Map<String, Object> reward = new HashMap<>();
        reward.put("transId", UUID.randomUUID().toString());
        if (options != null) {
            reward.put("userId", options.userId);
            reward.put("customData", options.customData);
        }
        AdSim.play(activity, AdSim.view(activity, "GDT reward " + posId, l::onADClick, null),
                () -> { l.onADShow(); l.onADExpose(); }, l::onVideoComplete, () -> l.onReward(reward), l::onADClose);
    }

    public int getECPM() { return AdSim.ecpm; }
    public void sendWinNotification(int price) { AdSim.report("gdt win " + price); }
    public void sendLossNotification(int price, int reason, String adnId) { AdSim.report("gdt loss " + price + " reason " + reason); }
}
