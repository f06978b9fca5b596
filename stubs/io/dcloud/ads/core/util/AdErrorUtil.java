// Stand-in for the newer ad host (io.dcloud.ads.core): the host's messages for its error codes.
package io.dcloud.ads.core.util;

public class AdErrorUtil {
    public static String getErrorMsg(int code) {
        switch (code) {
            case -603: return "ad load timed out";
            case -5006: return "ad already shown";
            case -5008: return "no ad loaded, or the ad has expired";
            case -5014: return "no activity or container to show the ad in";
            case -5100: return "ad failed to play";
            case 200000: return "no ad returned";
            default: return "ad error " + code;
        }
    }
}
