/*
 * Plain holder of PDF options. The defaults apply when JS leaves a key out: auto page size, no
 * margin, vertical pages, no page numbers, numbering from 1, no passwords. Each enum value holds
 * the string JS sends, so the string fields are compared against value.
 */
package com.drasanix.docedit

/** The PDF options of an img2pdf request. Margins are in points, in top, right, bottom, left order. */
class PdfSetting {
    /** "auto" (page sized from the image) or a name of PageSizes.PageType: A3, A4, A5, B5, Letter, Legal, Ledger. */
    var pgSize: String = "auto"
    /** A preset name of marginMap, or 1 to 4 numbers. */
    var margin: String? = null
    var orientation: String = OrientationEnum.Vert.value
    var pgNumPos: String = PgNumPosEnum.None.value
    var pgNumStartAt: Int = 1
    var password: String? = null
    var editPwd: String? = null

    enum class OrientationEnum(val value: String) {
        Vert("vert"), Horz("horz"), Auto("auto")
    }

    enum class PgNumPosEnum(val value: String) {
        None("none"), BtmLeft("btmLeft"), BtmCenter("btmCenter"), BtmRight("btmRight")
    }

    companion object {
        /**
         * Preset margins in points, the same on all four sides. 72 points make one inch, so
         * "large" is an inch and "normal" half an inch.
         */
        val marginMap: Map<String, FloatArray> = mapOf(
            "none" to floatArrayOf(0f, 0f, 0f, 0f),
            "small" to floatArrayOf(18f, 18f, 18f, 18f),
            "normal" to floatArrayOf(36f, 36f, 36f, 36f),
            "large" to floatArrayOf(72f, 72f, 72f, 72f),
        )
    }
}
