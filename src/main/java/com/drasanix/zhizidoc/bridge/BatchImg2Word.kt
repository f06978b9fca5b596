/*
 * Share entry that opens the image list page with an image task in ocr2docx mode, with automatic
 * cropping and the f_binary filter.
 */
package com.drasanix.zhizidoc.bridge

import android.content.Intent
import com.alibaba.fastjson.JSON

class BatchImg2Word : BatchShareHandler() {
    override fun getForUniPath(): Boolean {
        return true
    }
    override fun editIntent(intent: Intent) {
        intent.putExtra("page", "/pages/index/image_list")

        intent.putExtra("action", "imgtask");
        val arg = mapOf(
            "mode" to "ocr2docx",
            "crop_type" to "auto",
            "defFilter" to "f_binary"
        )
        // The task settings travel as a JSON string extra.
        intent.putExtra("task", JSON.toJSONString(arg))
    }
}
