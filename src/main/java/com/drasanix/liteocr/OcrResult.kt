/*
 * Holds an OCR outcome: the blocks, joined text and optional bitmap on success, or an error code
 * and message on failure. success is fixed at construction as errCode == 0.
 */
package com.drasanix.liteocr

import android.graphics.Bitmap
import androidx.annotation.Keep
import kotlin.math.abs

@Keep
data class OcrResult (
    var errCode: Int = 0,
    val msg: String? = null,
    val items: List<TextSorter.RectBlock> = listOf(),
    var ocrText: String = "",
    var bitmap: Bitmap? = null,
    val version: String = "",
    var startTime: String = "",
    var endTime: String = "",
) {
    var success = errCode == 0
    constructor(
        items: List<TextSorter.RectBlock>, ocrText: String, bitmap: Bitmap? = null,
        version: String = ""
    ): this(0, null, items, ocrText, bitmap, version, "", "")
    
    constructor(errCode: Int, msg: String?) : this(
        errCode, msg, listOf(), "", null, "", "", ""
    )

    fun toPageData(width: Int, height: Int): PageContent {
        val pg = PageContent(width, height)
        // Each block keeps its text and points, with abs(y1 - y0) as the third value; for example,
        // y0 120 and y1 150 give 30f.
        items.forEach {
            pg.texts.add(TextBlock(
                it.text, it.points, abs(it.y1 - it.y0).toFloat()
            ))
        }
        return pg
    }
}
