/*
 * Renders a loaded NativeAdEntry inside an AdFlowView and reports its size. render builds the
 * native ad view through NativeViewFactory and adds it to the parent while the parent is hidden.
 * It then hands the view to CheckHeightHandler, which polls every 100 ms until the view is at
 * least 20 px tall, reports the size in dp and shows the parent 50 ms later. Clicks and dislikes
 * from the ad are forwarded to the parent's listeners. bind only stores the entry, while
 * renderBind renders at once and setStyle renders when no view exists yet.
 */
package io.dcloud.feature.ad.hw;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.hms.ads.nativead.DislikeAdListener;
import com.huawei.hms.ads.nativead.NativeAd;

import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.feature.ad.AdFlowView;
import io.dcloud.feature.ad.IADFlowView;
import io.dcloud.feature.ad.IAdEntry;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class HwFlowAdView extends IADFlowView implements DislikeAdListener,
        NativeAdEntry.AdListener {
    private AdFlowView parentView;
    private NativeAdEntry adEntry;

    public HwFlowAdView(AdFlowView adFlowView) {
        this.parentView = adFlowView;
        handler = new CheckHeightHandler(parentView);
    }

    private View adView;

    @Override
    public void configurationChange() {

    }

    @Override
    public void changeDownloadStatus() {

    }

    @Override
    public void bind(IAdEntry ad) {
        this.adEntry = (NativeAdEntry) ad;

    }

    @Override
    public void renderBind(IAdEntry ad) {
        this.adEntry = (NativeAdEntry) ad;
        render();
    }

    /**
     * Holds the parent through a SoftReference and keeps counts and isSuccess across messages.
     * counts returns to 0 after either outcome, so the next check starts with a fresh budget of 20
     * retries.
     */
    public static class CheckHeightHandler extends Handler {

        public int counts = 0;
        public boolean isSuccess = false;
        public SoftReference<AdFlowView> flow;

        public CheckHeightHandler(AdFlowView flow) {
            this.flow = new SoftReference<>(flow);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 12345:
                    View v = (View) msg.obj;
                    // A height under 20 px counts as not laid out yet. After 20 retries (about 2
                    // s), polling stops and the rendering is reported failed.
                    if (v.getHeight() < 20) {
                        isSuccess = false;
                        Message m = new Message();
                        m.what = 12345;
                        m.obj = v;
                        if (counts < 20) {
                            // At most 20 retries so the check does not loop forever
                            counts++;
                            sendMessageDelayed(m, 100);
                        } else {
                            counts = 0;
                            flow.get().callRenderingListener(-1, 0, 0);
                        }
                    } else {
                        isSuccess = true;
                        counts = 0;
                        // Sizes are reported in dp, e.g. a 1080 x 540 px view at density 3.0 gives
                        // 360 x 180.
                        float density = flow.get().getContext().getResources().getDisplayMetrics().density;

                        flow.get().callRenderingListener(0, (int) (v.getWidth() / density), (int) (v.getHeight() / density));
                        // The parent stays invisible until the rendering listener has run, then
                        // appears 50 ms later through MessageHandler.
                        MessageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                flow.get().setVisibility(View.VISIBLE);
                            }
                        }, 50);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private CheckHeightHandler handler;

    private void render() {
        // With no ad in the entry, rendering fails at once with code -1 and zero size.
        if (adEntry.getAd() == null) {
            parentView.callRenderingListener(-1, 0, 0);
            return;
        }
        NativeAd nativeAd = (NativeAd) adEntry.getAd();
        // Registering this view routes the entry's clicks to onAdClicked below.
        adEntry.setOnClickListener(this);

        View layout = NativeViewFactory.createNativeView(nativeAd, parentView, this);
        if (layout == null) {
            parentView.callRenderingListener(-1, 0, 0);
            return;
        }
        // A second render replaces the previous ad view and stops its height check.
        parentView.removeView(adView);
        handler.removeMessages(12345);
        adView = layout;
        // Uses the full inner width and a wrap-content height; the top and left margins are
        // applied only later in setStyle.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(parentView.mInnerWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The parent is hidden while the view is measured, so a view that is not laid out yet is
        // never shown.
        parentView.setVisibility(View.INVISIBLE);
        parentView.addView(layout, lp);
        // Poll the laid-out size until the view has a usable height
        Message msg = new Message();
        msg.what = 12345;
        msg.obj = layout;
        handler.sendMessageDelayed(msg, 100);

    }

    @Override
    public void onAdClicked() {
        parentView.callClickedListener();
    }

    @Override
    public void onAdDisliked() {
        // Every child view is removed, not only the ad view, and the dislike listener then gets an
        // empty reason.
        parentView.removeAllViews();
        parentView.callDislikeListener("");
    }

    @Override
    public void setStyle(JSONObject newStyle, boolean clip) {
        // Before the first successful render, a style change renders instead of moving a view;
        // afterwards only the width and margins change.
        if (this.adView == null) {
            render();
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(parentView.mInnerWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = parentView.mInnerTop;
        lp.leftMargin = parentView.mInnerLeft;
        adView.setLayoutParams(lp);
    }


    @Override
    public void clearNativeViewData() {

    }


    @Override
    public Object getADData() {
        return null;
    }


}
