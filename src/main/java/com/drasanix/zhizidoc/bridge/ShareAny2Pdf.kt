package com.drasanix.zhizidoc.bridge

import android.content.Intent
import com.alibaba.fastjson.JSON

/**
 * Requests file conversion in other2pdf mode via pageArgs, with forUniPath true.
 */
class ShareAny2Pdf : ShareFileHandler() {

    override fun editIntent(intent: Intent) {
        intent.putExtra("action", "fileconvert");
        val arg = mapOf("mode" to "other2pdf")
        intent.putExtra("pageArgs", JSON.toJSONString(arg))
    }

    override val forUniPath: Boolean
        get() = true
}
