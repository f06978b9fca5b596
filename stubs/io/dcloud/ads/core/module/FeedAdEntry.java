// Stand-in for the newer ad host (io.dcloud.ads.core): the base of feed and draw entries, holding
// the host's feed listener and the show and click flags.
package io.dcloud.ads.core.module;

import android.app.Activity;
import android.view.View;

import io.dcloud.ads.core.entry.DCloudAdSlot;

public abstract class FeedAdEntry {
    public interface FeedAdListener {
        void onShow();
        void onClicked();
        void onShowError();
        void onRenderFail();
        void onRenderSuccess();
        void onClosed(String reason);
    }

    private final DCloudAdSlot slot;
    private final Activity activity;
    private FeedAdListener listener;
    private boolean shown;
    private boolean clicked;

    public FeedAdEntry(DCloudAdSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public abstract String getType();
    public abstract View getExpressAdView(Activity activity);
    public abstract void render();
    public abstract void destroy();

    public DCloudAdSlot getSlot() { return slot; }
    public Activity getActivity() { return activity; }
    public void setListener(FeedAdListener listener) { this.listener = listener; }
    public FeedAdListener getListener() { return listener; }
    public void setShow() { shown = true; }
    public boolean isShow() { return shown; }
    public void setClick() { clicked = true; }
    public boolean isClick() { return clicked; }
}
