/*
 * Resolves a URI received from another app to a File that the rest of the code can open by path.
 * File URIs map directly. Content URIs are streamed into a new file under a share folder, named
 * after the provider's display name. The copy finishes before the method returns, so it runs on
 * the caller's thread.
 */
package app.uniutil

import android.app.Activity
import android.content.ContentResolver
import android.net.Uri
import com.drasanix.unibase.AdrUtils
import com.drasanix.unibase.CtxExts.Companion.getFileName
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
            // A URI without a scheme is treated as a plain path.
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
                return File(uri.path ?: throw FileNotFoundException(uri.toString()))
            }
            // Name order: the provider's display name, then the last path segment, then "shared".
            val name = activity.getFileName(uri)?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast('/') ?: "shared"
            val dir = if (copyFlag) {
                // The uni-app temp path when set, else <filesDir>/share.
                File(UniUtils.getTempPath() ?: File(activity.filesDir, "share").absolutePath)
            } else {
                File(activity.cacheDir, "share")
            }
            dir.mkdirs()
            val outFile = AdrUtils.createOutputFileIn(dir, name, null, null, false)
            // openInputStream can return null, for example when the provider has crashed; this is
            // reported as not found.
            val input = activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            AdrUtils.copyToFile(input, outFile, true)
            return outFile
        }
    }
}
