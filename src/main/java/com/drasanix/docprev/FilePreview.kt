/*
 * Turns a file path into a launch of an outside viewer. previewFile starts this activity with the
 * path and title as extras. onCreate derives a Uri and MIME type, tries the package checked in
 * tryOpenWithWps and otherwise falls back to viewWithOtherApp. It then finishes in the same
 * onCreate, so its own layout is attached only briefly.
 */
package com.drasanix.docprev

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import databinding.FilePreviewBinding
import java.io.File
import app.uniutil.FileUriUtils
import app.uniutil.UniUtils

class FilePreview : AppCompatActivity() {
    private var fileUri: Uri? = null
    private var fileName: String? = null
    private var filePath: String? = null
    private var fileExt: String? = null
    private var mimeType: String? = null
    private var hasLocalFile = false

    private lateinit var binding: FilePreviewBinding
    private var saveFileLauncher: ActivityResultLauncher<String>? = null

    /**
     * Opens the file named by the extras in the office app if present, else in another app, and
     * leaves: the screen itself shows nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FilePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val path = intent.getStringExtra("filePath")
        // A missing or blank path ends the activity before anything is launched, so the steps
        // below can treat path as non-empty.
        if (path.isNullOrBlank()) {
            finish()
            return
        }
        filePath = path
        // Only an existing regular file gets its Uri from FileUriUtils; any other string is parsed
        // as a Uri directly.
        hasLocalFile = File(path).isFile
        // Without a title extra the last path segment is used; for example, /sdcard/a/report.docx
        // gives report.docx.
        fileName = intent.getStringExtra("title") ?: File(path).name
        title = fileName
        fileExt = UniUtils.getFileExtension(path)
        mimeType = UniUtils.getMimeType(path)
        fileUri = if (hasLocalFile) FileUriUtils.getFileUri(this, path) else Uri.parse(path)
        // The QQ-browser branch needs the browser's file-reader SDK, which the app doesn't have.
        if (!tryOpenWithWps(this, fileUri, mimeType)) {
            // Passing false skips the tryQqBrowser branch, so this fallback always builds an
            // ACTION_VIEW intent.
            viewWithOtherApp(this, path, false)
        }
        finish()
    }

    /**
     * Returns false when the package is disabled or has no launch intent, which sends onCreate to
     * the fallback; otherwise it starts the package with the file as data and the read-only
     * extras, and returns true.
     */
    private fun tryOpenWithWps(act: Activity, uri: Uri?, mime: String?): Boolean {
        if (!UniUtils.isAppEnabled("cn.wps.moffice_eng", act)) {
            return false
        }
        val intent = act.packageManager.getLaunchIntentForPackage("cn.wps.moffice_eng")
            ?: return false
        val bundle = Bundle()
        bundle.putString("OpenMode", "ReadOnly") //  只读打开
        bundle.putBoolean("HomeKeyDown", true)     //  是否可以按Home键
        bundle.putBoolean("BackKeyDown", true)   // 是否可以按返回键
        bundle.putBoolean("IsShowView", false)   //  不显示界面的直接跳转（OpenMode=ReadOnly下有效)
        bundle.putBoolean("AutoJump", true)
        intent.action = Intent.ACTION_MAIN
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(uri, mime)
        intent.putExtras(bundle)
        act.startActivity(intent)
        return true
    }

    private fun viewWithOtherApp(act: Activity, filePath: String, tryQqBrowser: Boolean = true) {
        val isLocal = File(filePath).isFile
        val uri = if (isLocal) {
            FileUriUtils.getFileUri(act, filePath)
        } else {
            Uri.parse(filePath)
        }

        val mimeType = UniUtils.getMimeType(filePath)
        // The type the resolver reports for the Uri is preferred; the type guessed from the path
        // is used only when the resolver returns null.
        val realContentType = act.contentResolver.getType(uri) ?: mimeType

        if (tryQqBrowser && isLocal && UniUtils.isAppEnabled("com.tencent.mtt", act)) {
            hashMapOf(
                "style" to "1",
                "local" to "true"
            )
        } else {
            Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // These flags let the receiving app open a provider Uri it could not otherwise
                // reach.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                action = Intent.ACTION_VIEW //存放intent的action
                setDataAndType(uri, realContentType)
                act.startActivity(this)
            }
        }
    }

    companion object {
        /**
         * This is the entry point for callers; a null title makes onCreate fall back to the file
         * name.
         */
        fun previewFile(activity: Activity, filePath: String, title: String? = null) {
            val intent = Intent(activity, FilePreview::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("title", title)
            activity.startActivity(intent)
        }
    }
}
