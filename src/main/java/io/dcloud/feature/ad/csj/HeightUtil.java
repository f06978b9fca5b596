/*
 * Gives a CSJ feed ad's height as top plus content plus bottom. Only the content part measures
 * anything, and it reads the laid-out express view.
 */
package io.dcloud.feature.ad.csj;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import io.dcloud.feature.ad.IAdEntry;

/**
 * Heights in dp of a CSJ express feed ad (the ad or its entry). The template draws its own
 * title and buttons, so all of it is content: the top and bottom parts are 0.
 */
public class HeightUtil {
    public static float getTotalHeight(Context context, Object ad, int position) {
        return getTopHeight(context, ad) + getContentHeight(context, ad, position) + getBottomHeight(context);
    }

    public static float getContentHeight(Context context, Object ad, int position) {
        if (ad instanceof IAdEntry) {
            ad = ((IAdEntry) ad).getAd();
        }
        if (!(ad instanceof TTNativeExpressAd)) {
            return 0;
        }
        View view = ((TTNativeExpressAd) ad).getExpressAdView();
        // The view's pixel height is divided by the screen density, so 600 px at density 3.0 gives
        // 200 dp. An unmeasured view reports 0, as does any ad that is not an express ad.
        return view == null ? 0 : view.getHeight() / context.getResources().getDisplayMetrics().density;
    }

    public static float getTopHeight(Context context, Object ad) {
        return 0;
    }

    public static float getBottomHeight(Context context) {
        return 0;
    }
}
