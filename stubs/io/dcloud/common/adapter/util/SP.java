// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the host's settings bundles.
package io.dcloud.common.adapter.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SP {
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();

    public static String getBundleData(String bundle, String key) {
        return DATA.getOrDefault(bundle + "/" + key, "");
    }

    public static void setBundleData(String bundle, String key, String value) {
        DATA.put(bundle + "/" + key, value);
    }
}
