// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the host's log.
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
