// Stand-in for the newer ad host (io.dcloud.ads.core): the screen size in pixels.
package io.dcloud.ads.core.util;

import android.app.Activity;

public class ScreenUtil {
    public static int dw(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dh(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
