/*
 * Opens a document for viewing through an ACTION_VIEW intent, pinned to a specific app when one
 * fits. preview builds the Uri and MIME type, then getPreferredApp maps the file extension to a
 * kind through suffixToApp. It first tries the brand-specific entry that getWpsLite finds from
 * brandToVendor and providers, and otherwise uses the "uc_office" or "uc_pdf" entry if that
 * package is enabled. With no match, the system resolves the intent.
 */
package com.drasanix.docprev

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.uniutil.FileUriUtils
import app.uniutil.UniUtils
import java.io.File

class DocPrever {
    companion object {
        /**
         * Maps an extension to an app kind; the kind is the second half of a providers key, and an
         * extension missing here gets no preferred app.
         */
        val suffixToApp = hashMapOf<String, String>(
            "ppt" to "ppt", "pot" to "ppt", "pps" to "ppt", "dps" to "ppt",
            "dpss" to "ppt", "dpt" to "ppt", "pptx" to "ppt", "potx" to "ppt",
            "ppsx" to "ppt", "pptm" to "ppt", "potm" to "ppt", "ppsm" to "ppt",
            "doc" to "word", "dot" to "word", "wps" to "word", "wpss" to "word",
            "wpt" to "word", "docx" to "word", "dotx" to "word", "docm" to "word",
            "dotm" to "word", "rtf" to "word", "txt" to "word", "log" to "word", "lrc" to "word",
            "xls" to "excel", "xlt" to "excel", "et" to "excel", "ets" to "excel",
            "ett" to "excel", "xlsx" to "excel", "xltx" to "excel", "csv" to "excel", "xlsb" to "excel",
            "xlsm" to "excel", "xltm" to "excel", "xml" to "excel", "mht" to "excel", "mhtm" to "excel",
            "mhtml" to "excel", "pdf" to "pdf"
        );
        /**
         * Keys are lowercased Build.BRAND values, and each value is the first half of a providers
         * key.
         */
        val brandToVendor = hashMapOf(
            "redmi" to "mi", "xiaomi" to "mi", "oppo" to "oppo", "meizu" to "mz"
        )
        /**
         * Only these six extensions go to "uc_office"; other mapped extensions except pdf get no
         * fallback.
         */
        val officeSuffixes = setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx")
        /**
         * Each entry names a package and the activity to start in it, keyed either vendor_kind or
         * by one of the two fallback keys.
         */
        val providers = hashMapOf(
            "uc_office" to ProviderInfo("com.UCMobile",
                "com.uc.browser.office.OfficeProxy"),
            "uc_pdf" to ProviderInfo("com.UCMobile",
                "com.UCMobile.pdf_reader"),
            "mi_ppt" to ProviderInfo("cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.PPTEntranceActivity"),
            "mi_word" to ProviderInfo("cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.WriterEntranceActivity"),
            "mi_excel" to ProviderInfo("cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.ExcelEntranceActivity"),
            "mi_pdf" to ProviderInfo("cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity"),
            "oppo_ppt" to ProviderInfo("cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.PPTEntranceActivity"),
            "oppo_word" to ProviderInfo("cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.WriterEntranceActivity"),
            "oppo_excel" to ProviderInfo("cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.ExcelEntranceActivity"),
            "oppo_pdf" to ProviderInfo("cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity"),
            "mz_ppt" to ProviderInfo("cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.PPTEntranceActivity"),
            "mz_word" to ProviderInfo("cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.WriterEntranceActivity"),
            "mz_excel" to ProviderInfo("cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.ExcelEntranceActivity"),
            "mz_pdf" to ProviderInfo("cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity"),
        );

        /**
         * Returns null when the extension is unmapped or no listed app is enabled, so the caller
         * then leaves the choice to the system.
         */
        fun getPreferredApp(context: Context, fileName: String): ProviderInfo? {
            // ppt -> wps -> uc_office(doc/txt...)
            // pdf - wps -> uc_pdf
            val suffix = UniUtils.getFileExtension(fileName)
            val appKind = suffixToApp[suffix] ?: return null
            // 首选检测小米/oppo/魅族定制的wps-lite
            val liteWps = getWpsLite(context, appKind)
            if (liteWps != null) {
                return liteWps
            }

            if (UniUtils.isAppEnabled("com.UCMobile", context)) {
                return if (officeSuffixes.contains(suffix)) {
                    providers["uc_office"]
                } else if (suffix == "pdf") {
                    providers["uc_pdf"]
                } else {
                    null
                }
            }
            return null
        }

        fun getWpsLite(context: Context, appKind: String): ProviderInfo? {
            val brand = Build.BRAND.lowercase();
            val vendor = brandToVendor[brand] ?: return null
            // For example, a BRAND that brandToVendor maps to "mz", with kind "word", gives key
            // "mz_word"; the provider is returned only if its package is enabled.
            val key = "${vendor}_${appKind}"
            val provider = providers[key] ?: return null
            if (UniUtils.isAppEnabled(provider.pkgName, context)) {
                return provider
            }
            return null
        }

        fun preview(uriPath: String, context: Context) {
            var uri: Uri
            val f = File(uriPath)
            // An existing local file goes through FileUriUtils.getFileUri; any other string is
            // parsed as a URI as it stands.
            uri = if (f.isFile) {
                FileUriUtils.getFileUri(context, uriPath)
            } else {
                Uri.parse(uriPath)
            }
            // contentResolver优先，拿不到就按文件名推断
            var mimeType = UniUtils.getMimeType(uriPath)
            val resolvedType = context.contentResolver.getType(uri)
            if (resolvedType != null) {
                mimeType = resolvedType
            }
            val viewIntent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK lets this start from a Context that is not an Activity, such as an
            // application context.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 读权限
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // 写权限
            viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            viewIntent.setDataAndType(uri, mimeType)
            // The name is taken from the path string even when that string is a URI, so its last
            // segment decides the extension.
            val inf = getPreferredApp(context, f.name)
            if (inf != null) {
                // Pinning the component skips the chooser; if nothing handles the intent,
                // startActivity throws ActivityNotFoundException, which is not caught here.
                viewIntent.setComponent(ComponentName(inf.pkgName, inf.activity))
            }
            context.startActivity(viewIntent)
        }
    }

    /**
     * Holds the package and activity class name that preview passes to ComponentName.
     */
    class ProviderInfo(val pkgName: String, val activity: String)


}
