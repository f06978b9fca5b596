/*
 * Turns a margin argument into four floats in the order top, right, bottom, left, trying the
 * string as a preset name from PdfSetting.marginMap before parsing it as numbers.
 */
package com.drasanix.docedit

class ArgHelper {

    companion object {
        // parse margin arg: a preset name, or 1 to 4 numbers separated by whitespace
        fun parseMargin(margin: String?): FloatArray {
            val zeroArr = floatArrayOf(0f, 0f, 0f, 0f)
            if (margin == null || margin.isBlank()) return zeroArr
            var tgt = PdfSetting.marginMap[margin]
            if (tgt != null) return tgt
            // A token that is not a number makes toFloat throw NumberFormatException.
            tgt = margin.trim().split("\\s+".toRegex()).map { it.toFloat() }.toFloatArray()
            // For example, "10 20" gives 10, 20, 10, 20 and "1 2 3" gives 1, 2, 3, 2. Five or more
            // numbers give all zeros.
            return when (tgt.size) {
                1 -> floatArrayOf(tgt[0], tgt[0], tgt[0], tgt[0])
                2 -> floatArrayOf(tgt[0], tgt[1], tgt[0], tgt[1])
                3 -> floatArrayOf(tgt[0], tgt[1], tgt[2], tgt[1])
                4 -> tgt
                else -> zeroArr
            }
        }
    }
}
