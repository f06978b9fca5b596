/*
 * Share entry that hands the single shared file to the pdftools action, with forUniPath off.
 */
package com.drasanix.zhizidoc.bridge

import android.content.Intent

class SharePDFTools : ShareFileHandler() {
    override fun editIntent(intent: Intent) {
        intent.putExtra("action", "pdftools")
    }

    override val forUniPath: Boolean
        get() = false
}
