// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// Loads self-rendered (draw video) ads.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import adsim.AdSim;

public class NativeUnifiedAD {
    private final String posId;
    private final NativeADUnifiedListener l;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener l) {
        this.posId = posId;
        this.l = l;
    }

    public void loadData(int count) {
        AdError e = GDTAdSdk.refusal("draw", posId);
        AdSim.post(() -> {
            if (e != null) {
                l.onNoAD(e);
                return;
            }
            List<NativeUnifiedADData> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) ads.add(new NativeUnifiedADData(posId + " #" + i));
            l.onADLoaded(ads);
        });
    }
}
