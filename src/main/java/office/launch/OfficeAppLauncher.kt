/*
 * Opens a document in another app with an ACTION_VIEW intent, steering it to a specific activity
 * when one is available. openDocument turns the path into a URI and MIME type, then passes the
 * file name to resolveComponent. resolveComponent maps the extension to a document type and asks
 * resolveBrandComponent for a per-brand entry in componentMap, falling back to the two uc_
 * entries. When nothing resolves, the intent stays implicit and the system picks the handler. The
 * only state is the read-only maps in the companion object.
 */
package office.launch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.uniutil.FileUriUtils
import app.uniutil.UniUtils
import java.io.File

class OfficeAppLauncher {

    /**
     * Package name and activity class name, combined into the explicit ComponentName set on the
     * view intent.
     */
    class AppComponent(val pkgName: String, val activity: String)

    companion object {

        // 扩展名到 app 名称的映射
        private val extensionToApp = mapOf(
            "ppt" to "ppt", "pot" to "ppt", "pps" to "ppt", "dps" to "ppt", "dpss" to "ppt", "dpt" to "ppt",
            "pptx" to "ppt", "potx" to "ppt", "ppsx" to "ppt", "pptm" to "ppt", "potm" to "ppt", "ppsm" to "ppt",
            "doc" to "word", "dot" to "word", "wps" to "word", "wpss" to "word", "wpt" to "word",
            "docx" to "word", "dotx" to "word", "docm" to "word", "dotm" to "word", "rtf" to "word",
            "txt" to "word", "log" to "word", "lrc" to "word",
            "xls" to "excel", "xlt" to "excel", "et" to "excel", "ets" to "excel", "ett" to "excel",
            "xlsx" to "excel", "xltx" to "excel", "csv" to "excel", "xlsb" to "excel", "xlsm" to "excel",
            "xltm" to "excel", "xml" to "excel", "mht" to "excel", "mhtm" to "excel", "mhtml" to "excel",
            "pdf" to "pdf"
        )

        // 设备制造商到 app 前缀的映射
        private val brandToPrefix = mapOf(
            "redmi" to "mi",
            "xiaomi" to "mi",
            "oppo" to "oppo",
            "meizu" to "mz"
        )

        // Office 扩展名集合
        private val officeExtensions = setOf(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx"
        )

        /**
         * Keys are either a brand prefix joined to a document type by an underscore, or one of the
         * two uc_ keys. Each prefix in brandToPrefix has entries for all four types that
         * extensionToApp produces: ppt, word, excel and pdf.
         */
        private val componentMap = mapOf(
            // UC 浏览器相关
            "uc_office" to AppComponent(
                "com.UCMobile",
                "com.uc.browser.office.OfficeProxy"
            ),
            "uc_pdf" to AppComponent(
                "com.UCMobile",
                "com.UCMobile.pdf_reader"
            ),

            // 小米 WPS Lite 相关
            "mi_ppt" to AppComponent(
                "cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.PPTEntranceActivity"
            ),
            "mi_word" to AppComponent(
                "cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.WriterEntranceActivity"
            ),
            "mi_excel" to AppComponent(
                "cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.ExcelEntranceActivity"
            ),
            "mi_pdf" to AppComponent(
                "cn.wps.moffice_eng.xiaomi.lite",
                "cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity"
            ),

            // OPPO WPS Lite 相关
            "oppo_ppt" to AppComponent(
                "cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.PPTEntranceActivity"
            ),
            "oppo_word" to AppComponent(
                "cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.WriterEntranceActivity"
            ),
            "oppo_excel" to AppComponent(
                "cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.ExcelEntranceActivity"
            ),
            "oppo_pdf" to AppComponent(
                "cn.wps.moffice.lite",
                "cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity"
            ),

            // 魅族 WPS Lite 相关
            "mz_ppt" to AppComponent(
                "cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.PPTEntranceActivity"
            ),
            "mz_word" to AppComponent(
                "cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.WriterEntranceActivity"
            ),
            "mz_excel" to AppComponent(
                "cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.ExcelEntranceActivity"
            ),
            "mz_pdf" to AppComponent(
                "cn.wps.moffice.lite.meizu",
                "cn.wps.moffice.plugin.app.entrance.PDFEntranceActivity"
            )
        )

        fun resolveComponent(
            context: Context,
            fileName: String
        ): AppComponent? {
            // Matching is exact against lowercase keys, and an unlisted extension returns null
            // before any app check: "zip" ends here at once.
            val extension = UniUtils.getFileExtension(fileName)
            val fileType = extensionToApp[extension] ?: return null

            // 先尝试品牌专属应用（WPS Lite）
            resolveBrandComponent(context, fileType)?.let { return it }

            // 品牌应用不可用时，检查 UC 浏览器
            val ucPackage = "com.UCMobile"
            // The brand route has already failed at this point, so a disabled or missing fallback
            // package ends resolution with null.
            if (!UniUtils.isAppEnabled(ucPackage, context)) return null

            // Office 文件用 uc_office，PDF 用 uc_pdf，其他返回 null
            val componentKey = if (extension in officeExtensions) "uc_office" else if (extension == "pdf") "uc_pdf" else return null
            // Only the six officeExtensions and pdf pick a key. Others, such as "notes.txt", which
            // maps to word for brand apps, return null above. Each key chosen there exists in
            // componentMap.
            return componentMap[componentKey]
        }

        fun resolveBrandComponent(
            context: Context,
            docType: String
        ): AppComponent? {
            // Build.BRAND is lowercased so the lookup ignores case, and a brand absent from
            // brandToPrefix gets null.
            val prefix = brandToPrefix[Build.BRAND.lowercase()] ?: return null
            val component = componentMap["${prefix}_$docType"] ?: return null
            // A matching entry is still dropped when its package is not enabled, which lets
            // resolveComponent fall back.
            return if (UniUtils.isAppEnabled(component.pkgName, context)) component else null
        }

        fun openDocument(uriPath: String, context: Context) {
            val file = File(uriPath)
            var uri: Uri
            if (file.isFile) {
                uri = FileUriUtils.getFileUri(context, uriPath)
            } else {
                uri = Uri.parse(uriPath)
            }

            // The path-based MIME type is the fallback, and a type reported by the content
            // resolver for the URI takes precedence.
            var mimeType: String = UniUtils.getMimeType(uriPath)
            val mime = context.contentResolver.getType(uri)
            if (mime != null) {
                mimeType = mime
            }
            val intent: Intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK lets startActivity work when context is not an Activity. The grant flags
            // pass read and write access on the URI to the receiving app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.setDataAndType(uri, mimeType)

            val fileName: String = file.getName()

            resolveComponent(context, fileName)?.let { component ->
                intent.component = ComponentName(component.pkgName, component.activity)
            }

            // With no component set, the platform resolves the intent by data and type, and
            // exceptions from startActivity reach the caller.
            context.startActivity(intent)
        }

    }

}
