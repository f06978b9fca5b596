/*
 * Adapts a loaded native unified ad from the ad SDK into a draw-style ad view for the core DrawAd
 * API. A caller stores the SDK object with setAdEntry. render then registers this entry as the SDK
 * event listener and posts bindAdView to the main thread. bindAdView inflates the layout, fills in
 * the title, description, icon and button, binds click areas and the media view, and reports
 * render success. getExpressAdView then returns the built view, and destroy releases the SDK
 * object. Exposure, click and error callbacks update the entry's state and go to the core
 * listener; video start, pause, resume and completion reach it only when it is a DrawAdListener.
 */
package io.dcloud.ads.poly.adapter.gdt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import io.dcloud.ads.core.api.DrawAd;
import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.FeedAdEntry;
import io.dcloud.ads.core.util.MainHandlerUtil;

import java.util.ArrayList;

public class GDTDrawAdEntry extends FeedAdEntry implements DrawAd, NativeADEventListener, NativeADMediaListener {
    /**
     * Typed as Object, so any SDK result can be stored here, but only a NativeUnifiedADData is
     * rendered; any other value, including null, makes render report a failure.
     */
    public Object adData;
    /**
     * Built by bindAdView, so it stays null until the posted task has run.
     */
    public View drawView;

    public GDTDrawAdEntry(DCloudAdSlot dCloudAdSlot, Activity activity) {
        super(dCloudAdSlot, activity);
    }

    @Override
    public String getType() {
        return "gdt";
    }

    @Override
    public View getExpressAdView(@NonNull Activity activity) {
        View adView;
        // Returns the view only while adData still holds a native ad, so after destroy this
        // returns null even though drawView is still set; before bindAdView has run it returns the
        // still-null drawView.
        if (adData instanceof NativeUnifiedADData && activity != null) {
            adView = drawView;
        } else {
            adView = null;
        }
        return adView;
    }

    @Override
    public void destroy() {
        if (adData instanceof NativeUnifiedADData) {
            ((NativeUnifiedADData) adData).destroy();
        }
        // Clearing the reference makes a bindAdView that is still queued on the main handler
        // return early instead of binding a destroyed ad.
        adData = null;
    }


    public void setAdEntry(Object entry) {
        adData = entry;
    }

    @Override
    public void render() {
        // When no listener is set, render does nothing at all, not even a failure report.
        if (getListener() != null) {
            if (adData instanceof NativeUnifiedADData) {
                ((NativeUnifiedADData) adData).setNativeAdEventListener(this);
                // Posting moves inflation and binding onto the main thread, whichever thread
                // render is called on.
                MainHandlerUtil.getMainHandler().post(this::bindAdView);
            } else {
                getListener().onRenderFail();
            }
        }
    }

    /**
     * Runs on the main thread. It does nothing once destroy has cleared adData; otherwise it casts
     * adData and calls the listener directly.
     */
    private void bindAdView() {
        if (!(adData instanceof NativeUnifiedADData)) {
            return;
        }
        Activity context = getActivity();
        // Inflated with a null parent; the caller attaches it later through getExpressAdView.
        drawView = LayoutInflater.from(context).inflate(R.layout.dcloud_draw_ad, null);
        NativeAdContainer mContainer = drawView.findViewById(R.id.dcloud_native_ad_container);

        ArrayList<View> clickableViews = new ArrayList<>();

        TextView title = drawView.findViewById(R.id.dcloud_gdt_draw_ad_title);
        title.setText(((NativeUnifiedADData) adData).getTitle());


        TextView message = drawView.findViewById(R.id.dcloud_gdt_draw_ad_message);
        message.setText(((NativeUnifiedADData) adData).getDesc());

        TextView btn = drawView.findViewById(R.id.dcloud_gdt_draw_ad_btn);
        String btnText;

        ImageView icon = drawView.findViewById(R.id.dcloud_gdt_draw_ad_icon);
        // Glide loads the icon asynchronously and rounds its corners with a radius of 10.
        Glide.with((Context) context).load(((NativeUnifiedADData) adData).getIconUrl()).transform(new RoundedCorners(10)).into(icon);
        // The button label follows the app's download state; for example, status 4 with progress
        // 37 shows "37%", while an unlisted status or a non-app ad shows "浏览".
        if (((NativeUnifiedADData) adData).isAppAd()) {
            final int appStatus = ((NativeUnifiedADData) adData).getAppStatus();
            if (appStatus == 0) {
                btnText = "下载";
            } else if (appStatus == 1) {
                btnText = "启动";
            } else if (appStatus == 2) {
                btnText = "更新";
            } else if (appStatus == 4) {
                btnText = ((NativeUnifiedADData) adData).getProgress() + "%";
            } else if (appStatus == 8) {
                btnText = "安装";
            } else if (appStatus == 16) {
                btnText = "下载失败，重新下载";
            } else {
                btnText = "浏览";
            }
        } else {
            btnText = "浏览";
        }
        btn.setText(btnText);

        // Title, description and button are handed to the SDK as the clickable views.
        clickableViews.add(title);
        clickableViews.add(message);
        clickableViews.add(btn);


        //填充可点击区域
        LinearLayout fillClickContainer = drawView.findViewById(R.id.dcloud_gdt_draw_ad_click_view);
        ArrayList<View> filledClickViews = new ArrayList<>();
        // The click container goes to the SDK in a separate list from the clickable views.
        filledClickViews.add(fillClickContainer);

        ((NativeUnifiedADData) adData).bindAdToView(context, mContainer, null, clickableViews, filledClickViews);
        //设置视频播放器
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(false)
                .setEnableUserControl(true)
                .build();
        ((NativeUnifiedADData) adData).bindMediaView(drawView.findViewById(R.id.dcloud_media_view), videoOption, this);

        // Success is reported only after binding finishes, so a listener that then calls
        // getExpressAdView receives the built view.
        getListener().onRenderSuccess();
    }

    @Override
    public void onADExposed() {
        // setShow marks the entry as shown before the listener hears of the exposure.
        setShow();
        if (getListener() != null) {
            getListener().onShow();
        }
    }

    @Override
    public void onADStatusChanged() {

    }

    @Override
    public void onADError(AdError adError) {
        // The listener gets a plain show error, without the SDK's code or message.
        if (getListener() != null) {
            getListener().onShowError();
        }
    }

    @Override
    public void onADClicked() {
        setClick();
        if (getListener() != null) {
            getListener().onClicked();
        }
    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady() {

    }

    @Override
    public void onVideoLoaded(int i) {

    }

    @Override
    public void onVideoStart() {
        // The instanceof check means a plain feed listener never receives playback events.
        if (getListener() instanceof DrawAdListener) {
            ((DrawAdListener) getListener()).onStart();
        }
    }

    @Override
    public void onVideoPause() {
        if (getListener() instanceof DrawAdListener) {
            ((DrawAdListener) getListener()).onPause();
        }
    }

    @Override
    public void onVideoResume() {
        if (getListener() instanceof DrawAdListener) {
            ((DrawAdListener) getListener()).onResume();
        }
    }

    @Override
    public void onVideoClicked() {

    }

    @Override
    public void onVideoCompleted() {
        if (getListener() instanceof DrawAdListener) {
            ((DrawAdListener) getListener()).onEnd();
        }
    }

    @Override
    public void onVideoStop() {

    }

    @Override
    public void onVideoError(AdError adError) {
        // Video errors are reported exactly like ad errors.
        if (getListener() != null) {
            getListener().onShowError();
        }
    }
}
