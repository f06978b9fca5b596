// Stand-in for the newer ad host (io.dcloud.ads.core): the main-thread handler.
package io.dcloud.ads.core.util;

import android.os.Handler;
import android.os.Looper;

public class MainHandlerUtil {
    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
