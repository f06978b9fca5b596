// Stand-in for AndroidWM's com.watermark.androidwm.WatermarkDetector: reads back the invisible
// mark HiddenMark wrote.
package com.watermark.androidwm

import android.graphics.Bitmap
import com.watermark.androidwm.listener.DetectFinishListener
import com.watermark.androidwm.task.DetectionReturnValue

class WatermarkDetector private constructor(private val image: Bitmap) {
    companion object {
        /** Detector for image; isLSB is accepted, the invisible mark is the only kind read. */
        @JvmStatic
        fun create(image: Bitmap, isLSB: Boolean): WatermarkDetector = WatermarkDetector(image)
    }

    /** Detects; the callback gets the text or a failure. */
    fun detect(callback: DetectFinishListener) {
        val text = try {
            HiddenMark.read(image)
        } catch (e: Exception) {
            callback.onFailure(e.message ?: e.toString())
            return
        }
        if (text == null) callback.onFailure("no hidden watermark found") else callback.onSuccess(DetectionReturnValue(text))
    }
}
