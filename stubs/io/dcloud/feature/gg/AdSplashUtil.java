// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the count of ads shown per DCloud ad id and provider.
package io.dcloud.feature.gg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdSplashUtil {
    public static final Map<String, Integer> showCounts = new ConcurrentHashMap<>();

    public static void saveADShowCount(String dcloudAdpid, String provider) {
        showCounts.merge(dcloudAdpid + "/" + provider, 1, Integer::sum);
    }
}
