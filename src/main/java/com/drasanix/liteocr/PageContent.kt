/*
 * Holds one page's size, number, rotation and the text blocks found on it.
 */
package com.drasanix.liteocr

import androidx.annotation.Keep

@Keep
data class PageContent(
    var pageWidth: Int,
    var pageHeight: Int,
    var pageNumber: Int = 0,
    var imgRotate: Float = 0f,
    var orgHeight: Int = 0,
    var orgWidth: Int = 0,
    var texts: MutableList<TextBlock> = arrayListOf()
) {
    /**
     * A zero original height or width falls back to the page height or width, so 0 means unset.
     */
    init {
        if (orgHeight == 0) {
            orgHeight = pageHeight
        }
        if (orgWidth == 0) {
            orgWidth = pageWidth
        }
    }
}
