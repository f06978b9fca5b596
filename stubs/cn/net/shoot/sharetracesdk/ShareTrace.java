// Stand-in for the ShareTrace SDK (install attribution, a service that can't be had here). It
// reports the install parameters that the run gives it through the system properties
// sharetrace.channel and sharetrace.params (a query string such as "channel=abc&from=x"), and
// onError when neither is set.
package cn.net.shoot.sharetracesdk;

import android.app.Application;

public class ShareTrace {
    public static final int ERROR_NO_DATA = -1;

    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    /**
     * This stub answers at once on the caller's thread, while the ShareTrace SDK answers only
     * after asking its service.
     */
    public static void getInstallTrace(ShareTraceInstallListener listener) {
        String channel = System.getProperty("sharetrace.channel");
        String params = System.getProperty("sharetrace.params");
        if (channel == null && params == null) {
            listener.onError(ERROR_NO_DATA, "no install trace");
            return;
        }
        listener.onInstall(new AppData(channel, params));
    }
}
