// Temporary stand-in for the page detector of the OCR and page-detection area (yolo.detect,
// still out of the build): finds no page and says so. Delete this file and the two in
// stubs/com/drasanix/pagedt when that area brings the real classes in.
package yolo.detect

import android.content.Context
import android.graphics.Bitmap
import com.drasanix.pagedt.DetectConfig
import com.drasanix.pagedt.PolygonBox

class YoloPageDetector private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): YoloPageDetector = YoloPageDetector()
    }

    fun detect(bmp: Bitmap, config: DetectConfig?): List<PolygonBox> =
        throw IllegalStateException("page detection is not available")
}
