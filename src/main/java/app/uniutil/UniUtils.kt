/*
 * Static helpers in a companion object, made callable from Java with JvmStatic. The three path
 * fields are process-wide state: the setters change what resolveWorkDir, workDirs, listCacheDirs
 * and UriFileUtils use from then on. Until a path is set, the app's own folders take its place.
 * readPathOption answers its errors on the callback itself, so a caller only has to stop when it
 * gets null.
 */
package app.uniutil

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.webkit.MimeTypeMap
import com.alibaba.fastjson.JSONObject
import com.drasanix.unibase.R
import com.drasanix.unibase.UniAppApplication
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.util.Locale

/**
 * Helpers shared by the uni-app modules: error payloads, path options, and the folders the app
 * works in (set from JS through UniBizs.setUniDirs, else the app's own folders).
 */
class UniUtils {
    companion object {
        private val imageExts = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif")
        /**
         * Null until set, and then the app's own folders are used.
         */
        private var cachePath: String? = null
        private var docPath: String? = null
        private var tempPath: String? = null

        /** Answers the callback with a failure payload. */
        @JvmStatic
        fun sendError(callback: UniJSCallback?, errMsg: String) {
            // Nothing is sent when callback is null; the payload is success false plus the
            // message.
            callback?.invoke(mapOf("success" to false, "errMsg" to errMsg))
        }

        @JvmStatic
        fun getResString(id: Int): String = UniAppApplication.context.getString(id)

        /**
         * Reads a path option, with any file:// prefix dropped. A missing value, or a file that
         * must exist and doesn't, is answered as an error and gives null.
         */
        @JvmStatic
        fun readPathOption(opts: JSONObject?, callback: UniJSCallback?, key: String, mustExist: Boolean = true): String? {
            val value = opts?.getString(key)
            // A blank string counts as missing, like an absent key. The message is the resource
            // text followed by the key, e.g. the miss_param text plus "path".
            if (value.isNullOrBlank()) {
                sendError(callback, getResString(R.string.miss_param) + key)
                return null
            }
            val path = value.removePrefix("file://")
            // With mustExist false the path comes back even if nothing is there yet, as for an
            // output file.
            if (mustExist && !File(path).exists()) {
                sendError(callback, getResString(R.string.file_not_found) + path)
                return null
            }
            return path
        }

        /** The folder the app saves to: the cache folder when isCache, else the documents one. */
        @JvmStatic
        fun resolveWorkDir(instance: UniSDKInstance, isCache: Boolean): File {
            val ctx = instance.context
            val dir = if (isCache) {
                // Cache: the set cachePath, else <cacheDir>/app. Documents: docPath, else the
                // external files folder, else the internal filesDir when external storage is
                // unavailable and getExternalFilesDir returns null.
                cachePath?.let { File(it) } ?: File(ctx.cacheDir, getTempDirName())
            } else {
                docPath?.let { File(it) } ?: ctx.getExternalFilesDir(null) ?: ctx.filesDir
            }
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

        /**
         * Every root the app may write under, overrides first. listOfNotNull drops an unset
         * override or a missing external folder, and distinct removes a folder listed twice, e.g.
         * when docPath equals the external files folder.
         */
        private fun workDirs(ctx: Context): List<File> {
            return listOfNotNull(docPath?.let { File(it) }, cachePath?.let { File(it) },
                ctx.getExternalFilesDir(null), ctx.filesDir, File(ctx.cacheDir, getTempDirName())).distinct()
        }

        @JvmStatic
        fun listPictureDirs(ctx: Context): List<File> = workDirs(ctx).map { File(it, Environment.DIRECTORY_PICTURES) }

        @JvmStatic
        fun listDocumentDirs(ctx: Context): List<File> = workDirs(ctx).map { File(it, Environment.DIRECTORY_DOCUMENTS) }

        @JvmStatic
        fun listCacheDirs(ctx: Context): List<File> {
            return listOfNotNull(cachePath?.let { File(it) }, File(ctx.cacheDir, getTempDirName()),
                ctx.externalCacheDir?.let { File(it, getTempDirName()) }).distinct()
        }

        /** Removes the empty folders left under the work folders. */
        @JvmStatic
        fun cleanEmptyDirs() {
            val ctx = UniAppApplication.context
            // Only subfolders of each root are candidates; the roots themselves are never deleted.
            for (root in workDirs(ctx) + listCacheDirs(ctx)) {
                root.listFiles()?.filter { it.isDirectory }?.forEach { removeEmpty(it) }
            }
        }

        private fun removeEmpty(dir: File): Boolean {
            // Depth first: children are pruned before the parent, so a folder holding only empty
            // folders becomes empty and is removed too. Example: a/b/c, all empty, removes c, then
            // b, then a.
            dir.listFiles()?.filter { it.isDirectory }?.forEach { removeEmpty(it) }
            // A null list, meaning the folder can't be read, counts as not empty, so delete only
            // runs on a folder that is seen to be empty.
            return dir.list()?.isEmpty() == true && dir.delete()
        }

        @JvmStatic
        fun getFileExtension(name: String): String = name.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)

        @JvmStatic
        fun isImageFile(name: String): Boolean = getFileExtension(name) in imageExts

        @JvmStatic
        fun getMimeType(path: String): String {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(path)) ?: "*/*"
        }

        @JvmStatic
        fun getTempDirName(): String = "app"

        @JvmStatic
        fun getCachePath(): String? = cachePath

        @JvmStatic
        fun setCachePath(path: String) {
            cachePath = path
        }

        @JvmStatic
        fun setDocPath(path: String) {
            docPath = path
        }

        @JvmStatic
        fun getTempPath(): String? = tempPath

        @JvmStatic
        fun setTempPath(path: String) {
            tempPath = path
        }

        /** Whether the package is installed and enabled. */
        @JvmStatic
        fun isAppEnabled(pkg: String, ctx: Context): Boolean = try {
            // getApplicationInfo throws for a package that isn't installed or isn't visible to
            // this app, and that gives false.
            ctx.packageManager.getApplicationInfo(pkg, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
