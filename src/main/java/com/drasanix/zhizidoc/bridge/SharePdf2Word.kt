/*
 * Share entry that sends a shared file to the fileconvert action, adding JSON page arguments for
 * mode pdf2other with docx as the target; forUniPath is off.
 */
package com.drasanix.zhizidoc.bridge

import android.content.Intent
import com.alibaba.fastjson.JSON

class SharePdf2Word : ShareFileHandler() {
    override fun editIntent(intent: Intent) {
        intent.putExtra("action", "fileconvert")
        intent.putExtra(
            "pageArgs", JSON.toJSONString(
                mapOf(
                    "mode" to "pdf2other",
                    "target" to "docx"
                )
            )
        )
    }

    override val forUniPath: Boolean
        get() = false
}
