// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): pixel and dp conversion.
package io.dcloud.common.util;

import android.content.Context;

public class DensityUtils {
    public static int px2dp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
