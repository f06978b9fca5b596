// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): the host's ad statistics; commitTid records what it is given.
package io.dcloud.common.util;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestUtil {
    public static class PointTime {
        public static final List<String> commits = new CopyOnWriteArrayList<>();

        public static void commitTid(Context context, String appid, String tid, String adid, int type,
                                     String providerAppid, String adpid, String dcloudAdpid, Map<String, ?> ext) {
            commits.add("tid=" + tid + " type=" + type + " appid=" + appid + " adid=" + adid + " providerAppid="
                    + providerAppid + " adpid=" + adpid + " dcloudAdpid=" + dcloudAdpid + " ext=" + ext);
        }
    }
}
