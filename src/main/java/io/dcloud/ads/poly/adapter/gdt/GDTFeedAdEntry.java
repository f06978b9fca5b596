/*
 * Wraps an express native view from the ad SDK as a feed ad entry. setAdEntry stores the view,
 * render asks the SDK to render it, getExpressAdView returns it and destroy releases it. A view
 * that already has a parent counts as used, so both render and getExpressAdView report a render
 * failure and a show error instead of handing it out again.
 */
package io.dcloud.ads.poly.adapter.gdt;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.qq.e.ads.nativ.NativeExpressADView;

import io.dcloud.ads.core.entry.DCloudAdSlot;
import io.dcloud.ads.core.module.FeedAdEntry;

public class GDTFeedAdEntry extends FeedAdEntry {
    public NativeExpressADView expressAdView;

    public GDTFeedAdEntry(DCloudAdSlot dCloudAdSlot, Activity activity) {
        super(dCloudAdSlot, activity);
    }

    @Override
    public String getType() {
        return "gdt";
    }

    @Override
    public View getExpressAdView(@NonNull Activity activity) {
        if (expressAdView != null && expressAdView.getParent() != null) {//广点通只能使用一次
            if (getListener() != null) {
                getListener().onRenderFail();
                getListener().onShowError();
            }
            return null;
        }
        return expressAdView;
    }

    @Override
    public void destroy() {
        if (expressAdView != null) {
            expressAdView.destroy();
            // Nulling the field after destroy turns a second destroy call into a no-op.
            expressAdView = null;
        }
    }

    public void setAdEntry(NativeExpressADView entry) {
        expressAdView = entry;
    }

    @Override
    public void render() {
        if (expressAdView != null && expressAdView.getParent() != null) {//广点通只能使用一次
            if (getListener() != null) {
                getListener().onRenderFail();
                getListener().onShowError();
            }
            return;
        }
        // With no view stored, render reports only a render failure, without a show error.
        if (expressAdView != null) {
            expressAdView.render();
        } else if (getListener() != null) {
            getListener().onRenderFail();
        }
    }
}
