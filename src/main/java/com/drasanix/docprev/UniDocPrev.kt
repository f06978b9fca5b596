/*
 * Exposes preview to uni-app JavaScript. It checks that the path option is non-empty and names an
 * existing regular file, then hands it to OfficeAppLauncher. The callback gets either success true
 * or an error message.
 */
package com.drasanix.docprev

import logging.Logger
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.io.File
import office.launch.OfficeAppLauncher
import org.acra.ktx.sendWithAcra
import app.uniutil.UniUtils

class UniDocPrev : UniModule() {

    companion object {
        private const val TAG = "UniDocPrev"
    }

    @UniJSMethod(uiThread = true)
    fun preview(`object`: JSONObject?, callback: UniJSCallback?) {
        val filePath = UniUtils.readPathOption(`object`, callback, "path", false)
        if (filePath.isNullOrEmpty() || `object` == null) {
            callback?.let { UniUtils.sendError(callback, "`path` can not be empty") }
            return
        }
        if (!File(filePath).isFile) {
            callback?.let { UniUtils.sendError(callback, "file not exist!") }
            return
        }
        // A failure in the launcher is logged, sent through ACRA and returned to the callback as
        // text, rather than being thrown to the caller.
        try {
            OfficeAppLauncher.openDocument(filePath, mUniSDKInstance.context)
            callback?.let { it(mapOf("success" to true)) }
        } catch (e: Exception) {
            Logger.error("doc preview error: $e")
            e.sendWithAcra()
            callback?.let { UniUtils.sendError(callback, "Error: $e") }
        }
    }
}
