// Stand-in for AndroidWM's com.watermark.androidwm.task.DetectionReturnValue: a detection's result.
package com.watermark.androidwm.task

class DetectionReturnValue(private val watermarkString: String?) {
    /** The watermark text read back. */
    fun getWatermarkString(): String? = watermarkString
}
