// Stand-in for the Baidu Mobads SDK, com.baidu.mobads.sdk.api: plain, no network; see adsim.AdSim.
// Loads express (template) feed ads: one response for a well-formed place id.
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import adsim.AdSim;

public class BaiduNativeManager {
    public interface ExpressAdListener {
        void onNativeLoad(List<ExpressResponse> list);
        void onNativeFail(int code, String msg);
        void onNoAd(int code, String msg);
        void onLpClosed();
        void onVideoDownloadSuccess();
        void onVideoDownloadFailed();
    }

    private final Context context;
    private final String placeId;

    public BaiduNativeManager(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
    }

    /**
     * The request parameters are ignored here, while the Baidu SDK sends them with its ad request.
     */
    public void loadExpressAd(RequestParameters params, ExpressAdListener l) {
        String no = BDAdConfig.refusal("express", placeId);
        int code = BDAdConfig.code(no);
        AdSim.post(() -> {
            if (no != null) l.onNoAd(code, no);
            else l.onNativeLoad(Collections.singletonList(new ExpressResponse(context, placeId)));
        });
    }
}
