/*
 * Exposes a uni-app JS method, run off the UI thread, that runs the shared YoloPageDetector on an
 * image file and returns the detected boxes to the JavaScript callback. Any failure is logged,
 * reported through ACRA and returned to the callback as an error message.
 */
package com.drasanix.pagedt

import app.uniutil.UniUtils
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import logging.Logger
import org.acra.ktx.sendWithAcra
import yolo.detect.YoloPageDetector

class UniPageDtr : UniModule() {

    companion object {
        private const val TAG = "UniPageDtr"
    }

    @UniJSMethod(uiThread = false)
    fun findCoord(
        options: JSONObject?,
        callback: UniJSCallback?
    ) {
        val path = UniUtils.readPathOption(options, callback, "path") ?: return
        // Rechecked after the path read so that the code below can use both as non-null; with no
        // callback there is nowhere to deliver a result.
        if (options == null || callback == null) return
        val config = DetectConfig.fromJson(options)
        // Catches Throwable rather than Exception, so Errors thrown by the detector still reach
        // the JS side as a failure.
        try {
            val list = YoloPageDetector
                .getInstance(mUniSDKInstance.context)
                .detectImage(path, config)
            // The JS side must read the result list under the key "boxs" exactly as spelled here.
            callback.invoke(
                JSONObject(
                    mapOf(
                        "success" to true,
                        "boxs" to list,
                    )
                )
            )
        } catch (e: Throwable) {
            Logger.debug("detect page with model error: $e")
            e.sendWithAcra()
            UniUtils.sendError(callback, "Error:${e.message}")
        }
    }
}
