package com.drasanix.zhizidoc.bridge

import android.content.Intent
import com.alibaba.fastjson.JSON

/**
 * Requests file conversion in other2img mode via pageArgs, with forUniPath false.
 */
class ShareAny2Jpg : ShareFileHandler() {

    override fun editIntent(intent: Intent) {
        intent.putExtra("action", "fileconvert");
        val arg = mapOf("mode" to "other2img")
        intent.putExtra("pageArgs", JSON.toJSONString(arg))
    }
    override val forUniPath: Boolean
        get() = false
}
