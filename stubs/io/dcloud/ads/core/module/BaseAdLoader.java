// Stand-in for the newer ad host (io.dcloud.ads.core): the base of the load-and-show adapters. It
// keeps the load state (-1 none, 0 failed, 1 loaded), the show and click flags, the bidding eCPM,
// and tells the host's LoadListener how a load ended.
package io.dcloud.ads.core.module;

import android.app.Activity;
import android.os.SystemClock;

import io.dcloud.ads.core.entry.DCloudAdSlot;

public abstract class BaseAdLoader {
    public interface LoadListener {
        void onLoaded(BaseAdLoader loader);
        void onError(BaseAdLoader loader, int code, String message);
    }

    private final DCloudAdSlot slot;
    private final Activity activity;
    private LoadListener loadListener;
    private int adStatus = -1;
    private boolean shown;
    private boolean clicked;
    private int ecpm = -1;
    private long loadStart;
    public long loadTime;
    public String bidding = "";

    public BaseAdLoader(DCloudAdSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public abstract String getType();
    public abstract void init(Activity activity, String appId, String secret);
    public abstract boolean isValid();
    public abstract void load();

    public void destroy() {
    }

    public void setLoadListener(LoadListener listener) { loadListener = listener; }
    public Activity getActivity() { return activity; }
    public DCloudAdSlot getSlot() { return slot; }
    public String getSlotId() { return slot.getSlotId(); }
    public int getAdType() { return slot.getAdType(); }
    public int getAdStatus() { return adStatus; }
    public void startLoadTime() { loadStart = SystemClock.elapsedRealtime(); }

    public void loadSuccess() {
        adStatus = 1;
        loadTime = loadStart == 0 ? 0 : SystemClock.elapsedRealtime() - loadStart;
        if (loadListener != null) loadListener.onLoaded(this);
    }

    public void loadFail(int code, String message) {
        adStatus = 0;
        if (loadListener != null) loadListener.onError(this, code, message);
    }

    public void setShow() { shown = true; }
    public boolean isShow() { return shown; }
    public void setClick() { clicked = true; }
    public boolean isClick() { return clicked; }
    public void setBiddingECPM(int ecpm) { this.ecpm = ecpm; }
    public int getBiddingECPM() { return ecpm; }
    public void biddingSuccess(int price, int other) { bidding = "win " + price; }
    public void biddingFail(int price, int other) { bidding = "loss " + price; }
}
