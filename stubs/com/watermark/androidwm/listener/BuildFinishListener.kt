// Stand-in for AndroidWM's com.watermark.androidwm.listener.BuildFinishListener: the callback of
// an invisible mark's build.
package com.watermark.androidwm.listener

interface BuildFinishListener<T> {
    fun onSuccess(data: T)
    fun onFailure(errMsg: String?)
}
