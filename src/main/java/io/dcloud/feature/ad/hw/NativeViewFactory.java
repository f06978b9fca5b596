/*
 * Builds a horizontal row inside the kit's NativeView. The row holds a vertical
 * title-and-description block that takes the remaining width, then a close mark on the right whose
 * click calls flowView.onAdDisliked. Returns null when the ad or the parent is missing.
 */
package io.dcloud.feature.ad.hw;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeView;

import io.dcloud.feature.ad.AdFlowView;

/**
 * Builds the view of a Huawei native ad: its title and description in the kit's NativeView (which
 * reports impression and clicks), with a close mark that dislikes the ad.
 */
public class NativeViewFactory {
    public static View createNativeView(NativeAd nativeAd, AdFlowView parent, HwFlowAdView flowView) {
        if (nativeAd == null || parent == null) {
            return null;
        }
        // Every view is created with the parent's context, so all of them take its theme.
        Context context = parent.getContext();
        NativeView view = new NativeView(context);
        LinearLayout row = new LinearLayout(context);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(nativeAd.getTitle());
        TextView description = new TextView(context);
        description.setText(nativeAd.getDescription());
        texts.addView(title);
        texts.addView(description);
        // Width 0 with weight 1 makes the text block fill whatever space the close mark leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(context);
        close.setText("×");
        close.setTag("ad_close");
        close.setOnClickListener(v -> flowView.onAdDisliked());
        row.addView(close);
        view.addView(row);
        view.setTitleView(title);
        // The ad is bound only after the row has been added and the title view registered.
        view.setNativeAd(nativeAd);
        return view;
    }
}
