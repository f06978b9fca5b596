/*
 * Turns a margin setting into four values in top, right, bottom, left order, which newPage reads
 * by index.
 */
package app.pdf

import com.drasanix.docedit.PdfSetting

class Margins {
    companion object MarginParser {
        fun parseMargins(s: String?): FloatArray {
            var margins = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f) // default values
            // Null or blank gives all zeros. A preset from PdfSetting.marginMap is returned as
            // stored, matched before trimming.
            if (s == null || s.isBlank()) {
                return margins
            }
            var preset = PdfSetting.marginMap.get(s)
            if (preset != null) {
                return preset
            }
            var s = s.trim()
            var list = s.split("\\s+".toRegex())
            var parsedNumbers = mutableListOf<Float>()
            for (item in list) {
                // Each piece must parse as a Float, or toFloat throws NumberFormatException.
                parsedNumbers.add(item.toFloat())
            }
            // One to four values follow the CSS shorthand: "10 20" gives 10, 20, 10, 20. Five or
            // more values give all zeros.
            when (parsedNumbers.size) {
                1 -> margins = floatArrayOf(
                    parsedNumbers[0], parsedNumbers[0],
                    parsedNumbers[0], parsedNumbers[0]
                )

                2 -> margins = floatArrayOf(
                    parsedNumbers[0], parsedNumbers[1],
                    parsedNumbers[0], parsedNumbers[1]
                )

                3 -> margins = floatArrayOf(
                    parsedNumbers[0], parsedNumbers[1],
                    parsedNumbers[2], parsedNumbers[1]
                )

                4 -> margins = parsedNumbers.toFloatArray()
                else -> {}
            }
            return margins
        }
    }
}
