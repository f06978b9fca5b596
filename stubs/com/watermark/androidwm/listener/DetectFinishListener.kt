// Stand-in for AndroidWM's com.watermark.androidwm.listener.DetectFinishListener: the callback of
// a detection.
package com.watermark.androidwm.listener

import com.watermark.androidwm.task.DetectionReturnValue

interface DetectFinishListener {
    /** Called with what the detector found. */
    fun onSuccess(returnValue: DetectionReturnValue?)
    fun onFailure(errMsg: String?)
}
