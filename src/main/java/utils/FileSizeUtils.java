/*
 * Formats a byte count as a short size string for display.
 */
package utils;

import java.util.Locale;

public class FileSizeUtils {
    /** Bytes as B, KB, MB or GB with two decimals above bytes, e.g. 1536 -> "1.50KB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        // Starts at -1 so the first division lands on KB; at TB the loop stops, so larger sizes
        // show above 1024.00TB.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f%s", value, units[unit]);
    }
}
