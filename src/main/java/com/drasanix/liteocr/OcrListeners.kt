/*
 * Callback interfaces that deliver OCR results, page detection boxes with optional text, and
 * document structure results to callers.
 */
package com.drasanix.liteocr

import com.drasanix.pagedt.PolygonBox

object OcrListeners {

    interface PageDetListener {
        fun complete(boxes: List<PolygonBox>, text: String? = null)
    }

    interface OcrComplateListener {
        fun complete(result: OcrResult)
    }

    fun interface DocStructHandler {
        fun complete(res: DocStructRes)
    }
}
