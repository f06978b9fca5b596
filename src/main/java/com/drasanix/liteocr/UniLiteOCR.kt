/*
 * Exposes OCR to a uni-app JavaScript caller. Each JS method takes an options object and a
 * callback, does its work through the OcrPredictor singleton or TextSorter, and replies through
 * that callback. doOCR and preAnalyze decode an image file named by the "path" option and pass it
 * to the predictor with a listener that turns the result into JSON. getTextFromBlocks rebuilds
 * text from blocks the caller sends back, and release frees the predictor. Errors are logged,
 * reported through ACRA and returned through UniUtils.sendError.
 */
package com.drasanix.liteocr

import android.graphics.BitmapFactory
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import com.drasanix.liteocr.OcrListeners.DocStructHandler
import com.drasanix.liteocr.OcrListeners.OcrComplateListener
import logging.Logger
import org.acra.ktx.sendWithAcra
import app.uniutil.UniUtils

class UniLiteOCR : UniModule() {

    companion object {
        private val TAG = "UniLiteOCR"
    }

    @UniJSMethod(uiThread = false)
    fun doOCR(json: JSONObject?, cb: UniJSCallback?) {
        // A null path ends the call here, before options and callback are checked for null, so any
        // reply in that case comes from readPathOption.
        val path = UniUtils.readPathOption(json, cb, "path") ?: return
        val options = json
        val callback = cb
        // With a null options or callback, nothing runs and no reply is sent.
        if (options != null && callback != null) {
            try {
                val ocr = OcrPredictor.getInstance()
                val bitmap = BitmapFactory.decodeFile(path)
                ocr.predict(
                    bitmap,
                    object : OcrComplateListener {
                        override fun complete(res: OcrResult) {
                            // The bitmap is cleared so it is not serialized into the reply. The
                            // width and height used below come from the decoded bitmap this
                            // closure captured instead.
                            res.bitmap = null
                            val r = JSON.toJSON(res) as JSONObject
                            // pageData is added next to the result's own fields. toPageData builds
                            // it from the decoded image's width and height.
                            r["pageData"] = JSON.toJSON(res.toPageData(bitmap.width, bitmap.height))
                            callback.invoke(r)
                        }
                    },
                )
            } catch (e: Exception) {
                Logger.error(e, "doOCR error")
                e.sendWithAcra()
                // The reply text is the exception's toString prefixed with "Error:".
                UniUtils.sendError(callback, "Error:${e}")
            }
        }
    }

    /**
     * Unlike the other three methods, this one is marked to run on the UI thread. It does only
     * JSON and text work, with no image decoding or model calls.
     */
    @UniJSMethod(uiThread = true)
    fun getTextFromBlocks(json: JSONObject?, cb: UniJSCallback?) {
        val options = json
        val callback = cb
        if (options != null && callback != null) {
            try {
                // The options object itself is read as an OcrResult. Its ocrText, success and
                // errCode are overwritten below. It is read from its text: fastjson's map-to-bean path
                // builds Kotlin classes' constructors with the wrong arguments.
                val res = JSON.parseObject(options.toJSONString(), OcrResult::class.java)
                // joinBlocks gets a mutable copy, and the reply below is built from this same copy
                // rather than res.items. Any reordering joinBlocks makes to the list therefore
                // shows in the returned items.
                val items = res.items.toMutableList()
                res.ocrText = TextSorter.joinBlocks(items, true)
                res.success = true
                res.errCode = 0

                val r = JSON.toJSON(res.copy(items = items)) as JSONObject
                r["success"] = true
                callback.invoke(r)
            } catch (e: Exception) {
                Logger.error(e, "getTextFromBlocks error")
                e.sendWithAcra()
                UniUtils.sendError(callback, "Error:${e}")
            }
        }
    }

    @UniJSMethod(uiThread = false)
    fun preAnalyze(json: JSONObject?, cb: UniJSCallback?) {
        val path = UniUtils.readPathOption(json, cb, "path") ?: return
        val options = json
        val callback = cb
        if (options != null && callback != null) {
            try {
                val ocr = OcrPredictor.getInstance()
                val bitmap = BitmapFactory.decodeFile(path)
                ocr.analyzeStruct(
                    bitmap,
                    object : DocStructHandler {
                        override fun complete(res: DocStructRes) {
                            callback.invoke(JSON.toJSON(res))
                        }
                    },
                )
            } catch (e: Exception) {
                Logger.error(e, "preAnalyze error")
                e.sendWithAcra()
                UniUtils.sendError(callback, "Error:${e}")
            }
        }
    }

    @UniJSMethod(uiThread = false)
    fun release(cb: UniJSCallback?) {
        // The callback is optional here. With no callback the release still runs, and a failure is
        // only logged and reported.
        try {
            OcrPredictor.tryRelease()
            cb?.invoke(mapOf("success" to true))
        } catch (e: Exception) {
            Logger.error(e, "ocr release error")
            e.sendWithAcra()
            if (cb != null) {
                UniUtils.sendError(cb, "Error:${e}")
            }
        }
    }
}
