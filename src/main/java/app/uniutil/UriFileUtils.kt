package app.uniutil

import android.app.Activity
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.drasanix.unibase.AdrUtils
import java.io.File
import java.io.FileNotFoundException

/**
 * Turns a shared or opened URI into a local file.
 */
class UriFileUtils {
    companion object {
        /**
         * A file:// URI is used as it is. Content is copied to a local file: into the folder the
         * uni-app side can read when copyFlag is set, else into the app's cache.
         */
        @JvmStatic
        fun uriToFile(activity: Activity, uri: Uri, copyFlag: Boolean): File {
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
                return File(uri.path ?: throw FileNotFoundException(uri.toString()))
            }
            val name = queryName(activity, uri)
            val dir = if (copyFlag) {
                File(UniUtils.getTempPath() ?: File(activity.filesDir, "share").absolutePath)
            } else {
                File(activity.cacheDir, "share")
            }
            dir.mkdirs()
            val dot = name.lastIndexOf('.')
            val base = if (dot > 0) name.substring(0, dot) else name
            val ext = if (dot > 0) name.substring(dot) else ""
            val outFile = File(dir, AdrUtils.uniqueFileName(dir, base, ext) + ext)
            val input = activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            AdrUtils.copyToFile(input, outFile, true)
            return outFile
        }

        private fun queryName(activity: Activity, uri: Uri): String {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) {
                    val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && !it.getString(idx).isNullOrBlank()) return it.getString(idx)
                }
            }
            return uri.lastPathSegment?.substringAfterLast('/') ?: "shared"
        }
    }
}
