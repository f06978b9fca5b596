// Stand-in for the older ad host (io.dcloud.feature.ad and the io.dcloud.common parts it uses): string and size helpers.
package io.dcloud.common.util;

public class PdrUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** "50%" of realValue, "120px" or "120" (css px, times scale) to screen pixels; defValue if unreadable. */
    public static int convertToScreenInt(String value, int realValue, int defValue, float scale) {
        if (isEmpty(value)) return defValue;
        try {
            if (value.endsWith("%")) {
                return (int) (realValue * Float.parseFloat(value.substring(0, value.length() - 1)) / 100);
            }
            return (int) (Float.parseFloat(value.endsWith("px") ? value.substring(0, value.length() - 2) : value) * scale);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
