// Stand-in for the GDT (Tencent Youlianghui) ad SDK, com.qq.e: plain, no network; see adsim.AdSim.
// Loads express (template) feed ads: count views, each reporting to this loader's listener.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import adsim.AdSim;

public class NativeExpressAD {
    private final Context context;
    private final ADSize size;
    private final String posId;
    private final NativeExpressADListener l;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener l) {
        this.context = context;
        this.size = size;
        this.posId = posId;
        this.l = l;
    }

    public void loadAD(int count) {
        AdError e = GDTAdSdk.refusal("express " + size.width + "x" + size.height, posId);
        AdSim.post(() -> {
            if (e != null) {
                l.onNoAD(e);
                return;
            }
            List<NativeExpressADView> views = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) views.add(new NativeExpressADView(context, posId + " #" + i, l));
            l.onADLoaded(views);
        });
    }
}
