/*
 * File and media helpers for an Android app, all kept in the companion object: stream copying, ZIP
 * packing, recursive deletion, choosing and naming output files, collecting files shared through
 * an activity intent, hashing, a network check, directory size walks with progress, a JSON file
 * list, bitmap scaling and query-string parsing. DirIterInfo is the mutable tally that the
 * deletion and size-walk routines pass down and add into. createOutputFile chains getOutputDir,
 * createOutputFileIn, resolveNameAndExt and uniqueFileName. Its autoIncrease mode also checks the
 * process-wide issuedFiles set, so a name is not handed out twice.
 */
package com.drasanix.unibase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable

import androidx.annotation.Keep

import app.uniutil.DirInfoCallback
import app.uniutil.ShareResult
import app.uniutil.UniUtils
import app.uniutil.UriFileUtils

import com.alibaba.fastjson.JSON

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.AbstractMap
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import logging.Logger

import org.acra.ktx.sendWithAcra

/**
 * Has no instance members. Callers use the companion functions, and their only shared mutable
 * state is issuedFiles.
 */
class AdrUtils {
    /**
     * Mutable tally shared by recursive calls. fileNum counts files deleted or measured, totalSize
     * sums their bytes, and failNum counts failed deletions. calcDirInfo fills percent up toward
     * 100.
     */
    @Keep
    data class DirIterInfo(var fileNum: Int = 0, var totalSize: Long = 0, var percent: Float = 0f, var failNum: Int = 0) {}

    @Keep
    class ZipItem {
        var source: String? = null
        var target: String = ""
    }

    @Keep
    class AppInfo {
        var flavor: String = ""
        var channel: String = ""
        var channelTitle: String = ""
        var wgtUpgrade: Boolean = true
        var nativeUpgrade: Boolean = true
        var baseVersionName: String = ""
        var baseVersionCode: Long = 0
        var bizVersionName: String = ""
        var bizVersionCode: Long = 0
        var lianyun: String? = null
    }

    companion object {
        private val tag = "AdrUtils"

        /**
         * getOutputDir appends this folder under the public Pictures or Documents directory when
         * useScoped is false.
         */
        private val rootDirName: String = "ZhiziDoc"
        fun getRootDirName(): String {
            return rootDirName
        }

        /**
         * Copies in 40960-byte chunks until read returns -1 and closes neither stream. The callers
         * decide which streams get closed.
         */
        @Throws(RuntimeException::class)
        private fun copyStream(source: InputStream, dest: OutputStream) {
            val size = 40960
            val buf = ByteArray(size)
            var n = source.read(buf)
            while (n >= 0) {
                dest.write(buf, 0, n)
                n = source.read(buf)
            }
        }

        /**
         * closeFrom wraps the source in use, so it is closed even when the copy throws. closeTo
         * closes the destination in finally, which also runs on failure.
         */
        fun copyAndClose(from: InputStream, to: OutputStream, closeFrom: Boolean = false, closeTo: Boolean = false) {
            try {
                if (closeFrom) {
                    from.use {
                        copyStream(it, to)
                    }
                }
                else {
                    copyStream(from, to)
                }
            }
            finally {
                if (closeTo) {
                    to.close()
                }
            }
        }

        /**
         * Entry names are the prefix plus target. With rootInside, zipFile "scan.zip" and target
         * "a.jpg" give the folder entry "scan/" and the file entry "scan/a.jpg". A blank source
         * throws IllegalArgumentException and a missing source file throws FileNotFoundException.
         * Either one ends the whole archive, leaving the entries written so far on disk.
         */
        @Throws(RuntimeException::class, FileNotFoundException::class)
        fun zipItems(zipFile: File, items: MutableList<ZipItem>, rootInside: Boolean) {
            // Create the ZIP File
            // use closes it when an item fails too, so no file stream is left open
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                val prefixName = if (rootInside) zipFile.nameWithoutExtension + "/" else ""

                // add root path
                if (rootInside) {
                    // A ZIP entry name ending in "/" marks a directory, so the archive opens to a
                    // single top-level folder.
                    zos.putNextEntry(ZipEntry(prefixName))
                }

                // add files
                if (items.size > 1) {
                    // Sorts the caller's list in place, so entries are written in target order and
                    // the caller sees the reordered list.
                    items.sortBy { it.target }
                }
                for (item in items) {
                    // Folder targets get no entry of their own. Their folders exist only through
                    // the names of file entries.
                    if (item.target.endsWith("/")) {
                        continue
                    }
                    val ze = ZipEntry(prefixName + item.target)
                    if (item.source == null || item.source!!.isBlank()) {
                        throw IllegalArgumentException("source for " + item.target)
                    }
                    var source = item.source as String
                    if (source.startsWith("file://")) {
                        source = source.substring(7)
                    }
                    val file = File(source)
                    if (!file.exists()) {
                        throw FileNotFoundException(source)
                    }
                    // The entry keeps the source file's modification time instead of the time of
                    // zipping.
                    ze.time = file.lastModified()
                    zos.putNextEntry(ze)

                    val from = FileInputStream(file)
                    // closeTo stays false because zos must remain open for later entries.
                    // closeEntry then finishes this entry before the next putNextEntry.
                    copyAndClose(from, zos, closeFrom = true, closeTo = false)
                    zos.closeEntry()
                }

                // Complete the ZIP file
                zos.close()
            }
        }

        /**
         * FileOutputStream truncates an existing outFile. copyStreamSafely always closes
         * outStream, while inStream is closed only when closeIn is true.
         */
        @Throws(RuntimeException::class)
        fun copyToFile(inStream: InputStream, outFile: File, closeIn: Boolean) {
            val outStream = FileOutputStream(outFile)
            if (closeIn) {
                inStream.use {
                    copyStreamSafely(it, outStream)
                }
            }
            else {
                copyStreamSafely(inStream, outStream)
            }
        }

        /**
         * return: deleted size, file num
         */
        @Throws(RuntimeException::class)
        fun deleteRecursively(file : File): DirIterInfo {
            // Works depth-first: plain files are deleted and counted, and subdirectories recurse
            // with their tallies added in. A missing path returns all zeros. A plain file throws
            // IllegalArgumentException, which is why deleteFiles deletes plain files itself.
            val rst = DirIterInfo()
            // check existence
            if (!file.exists()) {
                return rst
            }
            // check file as directory
            if (!file.isDirectory) {
                throw IllegalArgumentException("`file` must be a Directory")
            }
            // do delete
            for (f in (file.listFiles() ?: emptyArray())) {
                if (f.isDirectory) {
                    val sub = deleteRecursively(f)
                    rst.totalSize += sub.totalSize
                    rst.fileNum += sub.fileNum
                    rst.failNum += sub.failNum
                }
                else {
                    try {
                        // The length is read before deleting, because a deleted file reports 0.
                        val length = f.length()
                        if (f.delete()) {
                            rst.fileNum++
                            rst.totalSize += length
                        }
                        else {
                            rst.failNum++
                        }
                    }
                    catch (e: Throwable) {
                        // A throwing delete counts as one failure and is logged and reported
                        // through ACRA. The loop then goes on with the next entry.
                        rst.failNum++
                        Logger.error(e, "delete file error: ${f.absolutePath}")
                        e.sendWithAcra()
                    }
                }
            }
            if (rst.failNum == 0) {
                // delete dir
                try {
                    if (!file.delete()) {
                        rst.failNum++
                    }
                }
                catch (e: Throwable) {
                    rst.failNum++
                    Logger.error(e, "delete dir error: ${file.absolutePath}")
                    e.sendWithAcra()
                }
            }
            return rst
        }

        /**
         * Accepts a mix of files and directories and skips missing paths silently. An exception on
         * one entry adds one failure and moves on to the next entry, and the returned tally sums
         * all of them.
         */
        fun deleteFiles(fileList: List<File>): DirIterInfo {
            val info = DirIterInfo()
            for (file in fileList) {
                // check existence
                try {
                    if (!file.exists()) {
                        continue
                    }
                    if (file.isFile) {
                        val length = file.length()
                        if (file.delete()) {
                            info.fileNum++
                            info.totalSize += length
                        }
                        else {
                            info.failNum++
                            continue
                        }
                    }
                    else {
                        val rst = deleteRecursively(file)
                        info.fileNum += rst.fileNum
                        info.failNum += rst.failNum
                        info.totalSize += rst.totalSize
                    }
                }
                catch (err: Throwable) {
                    Logger.error(err, "delete file error: ${file.absolutePath}")
                    err.sendWithAcra()
                    info.failNum += 1
                }
            }
            return info
        }

        /**
         * Returns the name and an extension without a dot. With a blank path, name "doc" gives
         * "doc" followed by the eight-digit current date, and a null name uses the fixed Chinese
         * prefix. With path "/x/photo.jpg", name "_crop" and a null ext, it returns ("photo_crop",
         * "jpg"). A non-empty ext always beats the path's own extension.
         */
        fun resolveNameAndExt(path: String?, name: String?, ext: String?): Pair<String, String> {
            var realExt = ext ?: ""
            val realName: String
            if (path.isNullOrBlank()) {
                // use default rule to generate file-name
                realName =
                    (name ?: "知字扫描") + SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(
                        System.currentTimeMillis()
                    )
            } else {
                // path not empty
                val p = File(path)
                if (realExt.isEmpty()) {
                    realExt = p.extension
                }
                realName = p.nameWithoutExtension + (name ?: "")
            }
            return Pair(realName, realExt)
        }

        @Throws(RuntimeException::class)
        fun getAssetFile(ctx: Context, name: String) : File {
            // Copies the asset once to filesDir/assets/<name>. Later calls return that copy
            // without comparing it to the bundled asset.
            val f = File(ctx.filesDir, "assets/$name")
            if (f.isFile) {
                return f
            }
            else {
                // Never null, because the path always has at least the "assets" directory above
                // the file.
                val parentFile = f.parentFile!!
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                // A missing asset throws here, before any target file is created.
                val inStream = ctx.assets.open(name)
                try {
                    copyToFile(inStream, f, true)
                } catch (e: Exception) {
                    // A partial copy would pass the isFile check above on every later call.
                    f.delete()
                    throw e
                }
                return f
            }
        }

        /**
         * Pictures is used when UniUtils.isImageFile accepts outName, and Documents otherwise. In
         * scoped mode a non-empty UniUtils.getCachePath() wins when preferCustom is set. Otherwise
         * preferExternal and inCache pick among external files, external cache, internal files and
         * internal cache. Both cache choices use an "app" folder instead of the Pictures or
         * Documents name.
         */
        @Throws(RuntimeException::class)
        fun getOutputDir(ctx: Context, useScoped: Boolean, outName: String, preferCustom: Boolean, preferExternal: Boolean, inCache: Boolean) : File {
            // deal with internal/external directory
            val dirName = if (UniUtils.isImageFile(outName)) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOCUMENTS
            var dir: File? = null
            if (useScoped) {
                val dirPath = if (preferCustom) UniUtils.getCachePath() else null
                if (dirPath.isNullOrEmpty()) {
                    dir = if (preferExternal) {
                        if (inCache) {
                            File(ctx.externalCacheDir, "app")
                        }
                        else {
                            ctx.getExternalFilesDir(dirName)
                        }
                    }
                    else {
                        if (inCache) {
                            File(ctx.cacheDir, "app")
                        }
                        else {
                            File(ctx.filesDir, dirName)
                        }
                    }
                }
                else {
                    dir = File(dirPath, dirName)
                }
            } else {
                dir = File(Environment.getExternalStoragePublicDirectory(dirName), getRootDirName())
            }
            // create dir if not exists
            if (dir == null) {
                dir = File(ctx.filesDir, dirName)
            }
            // The result of mkdirs is not checked, so the returned directory may be missing if
            // creation failed.
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

        /**
         * Reads the launching intent in this order: the EXTRA_STREAM list, then a single
         * EXTRA_STREAM, then intent.data. Each later source is tried only while resultFiles is
         * still empty, including any entries the caller put there beforehand. flowOn runs the URI
         * copying on the IO dispatcher, and resultFiles is filled from that thread.
         */
        suspend fun getSendFiles(activity: Activity, resultFiles: ArrayList<File>, copyFlag: Boolean): Flow<ShareResult> {
            return flow {
                val intent = activity.intent
                val streamExtras: MutableList<Parcelable>? =
                        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                if (streamExtras != null) {
                    // Non-Uri parcelables are dropped, so total counts only the Uri entries.
                    val uriList =
                            streamExtras.mapNotNull { it as? Uri }
                    uriList.forEach { uri ->
                        val file: File = UriFileUtils.uriToFile(activity, uri, copyFlag)
                        resultFiles.add(file)
                        // One progress item is emitted per converted URI, with scanned set to the
                        // list size after the add.
                        emit(ShareResult(scanned = resultFiles.size.toLong(), total = uriList.size.toLong()))
                    }
                }
                if (resultFiles.size == 0) {
                    val t = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                    if (t != null) {
                        // A single extra that is not a Uri throws ClassCastException out of the
                        // flow.
                        val u: Uri = t as Uri
                        resultFiles.add(UriFileUtils.uriToFile(activity, u, copyFlag))
                        emit(ShareResult(scanned = 1, total = 1))
                    }
                }

                // try to get from data
                val u2 = intent.data
                if (resultFiles.size == 0 && u2 != null) {
                    resultFiles.add(UriFileUtils.uriToFile(activity, u2, copyFlag))
                    emit(ShareResult(scanned = 1, total = 1))
                }
                // When nothing was found, one (0, 0) item is emitted, so collectors always receive
                // at least one value.
                if (resultFiles.size == 0) {
                    emit(ShareResult(scanned = 0, total = 0))
                }
            }.flowOn(Dispatchers.IO)
        }

        /**
         * A trailing _N is stripped and numbering resumes from N, but the bare base name is tried
         * first. For "scan_3", an existing "scan.pdf" and no "scan_4.pdf", it returns "scan_4". If
         * "scan.pdf" is absent it returns "scan". Only regular files block a name, not
         * directories.
         */
        fun uniqueFileName(parentDir: File, fileName: String, finalExt: String): String {
            var baseName = fileName
            var postfix = 1
            // resolve out filename
            val intMatcher =
                    Regex("""_(\d+)$""").find(fileName)
            intMatcher?.apply {
                baseName = fileName.substring(0, this.range.first)
                // Digits too long for Int keep postfix at 1, but the suffix is still cut from
                // baseName.
                postfix = this.groupValues[1].toIntOrNull() ?: postfix
            }
            // iterate
            var targetName = baseName
            val begin_ts = System.currentTimeMillis()
            while (File(parentDir, targetName + finalExt).isFile) {
                postfix++
                targetName = baseName + "_" + postfix

                // After one second this only logs a warning on each further pass and does not stop
                // the loop.
                if (System.currentTimeMillis() - begin_ts > 1000L) {
                    Logger.warn("Long Loop detect!!!")
                }
            }
            return targetName
        }

        /**
         * name goes to MessageDigest.getInstance, so an unknown algorithm throws
         * NoSuchAlgorithmException. Being an extension declared in the companion, it is called as
         * file.fileDigest("SHA-256") with the companion in scope.
         */
        fun File.fileDigest(name: String): String {
            val digest = MessageDigest.getInstance(name)
            FileInputStream(this).use { inputStream ->
                val buffer = ByteArray(40960)
                // The sequence ends at the first null, which is returned when read gives -1.
                val sequence = generateSequence {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) null else bytesRead
                }
                sequence.forEach { bytesRead ->
                    digest.update(buffer, 0, bytesRead)
                }
                val digestBytes = digest.digest()
                // Each byte becomes two lowercase hex digits, including negative bytes, so an MD5
                // result gives 32 characters.
                return digestBytes.joinToString("") { "%02x".format(it) }
            }
        }

        /**
         * On Android Q and later, only Wi-Fi, cellular or Ethernet transport on the active network
         * counts, so for example a Bluetooth-only network returns false. Internet validation is
         * not checked. Older versions use the deprecated NetworkInfo, where a network that is
         * still connecting already counts.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val capabilities = connectivityManager.getNetworkCapabilities(
                        connectivityManager.activeNetwork
                )
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true
                    }
                }
                false
            } else {
                @Suppress("DEPRECATION")
                val activeNetwork = connectivityManager.activeNetworkInfo
                @Suppress("DEPRECATION")
                activeNetwork?.isConnectedOrConnecting == true
            }
        }

        /**
         * Each top-level entry gets an equal share of 100, so 4 entries get 25 each. Missing
         * entries and plain files add their share at once, and directories hand it to walkDirInfo.
         * The callback fires only from walkDirInfo, so a list with no directories never calls it.
         */
        fun calcDirInfo(dirList: List<File>, callback: DirInfoCallback<DirIterInfo>? = null): DirIterInfo {
            val rst = DirIterInfo()
            if (dirList.isEmpty()) {
                return rst
            }
            val percent = 100f / dirList.size
            for (dir in dirList) {
                // The null check matters only for Java callers, since the Kotlin type cannot hold
                // null.
                if (dir == null || !dir.exists()) {
                    rst.percent += percent
                    continue
                }
                if (dir.isFile) {
                    rst.totalSize += dir.length()
                    rst.fileNum++
                    rst.percent += percent
                    continue
                }

                walkDirInfo(dir, rst, percent, callback)
            }
            return rst
        }

        /**
         * The share is split evenly between the directory itself and each of its subdirectories. A
         * share of 25 with 3 leaf subdirectories gives 6.25 to each subdirectory plus 6.25 for the
         * directory, which adds back to 25, so the total reaches 100 up to float rounding. The
         * callback runs once per directory visited and always receives the same mutable rst.
         */
        fun walkDirInfo(
                dir: File, rst: DirIterInfo, percent: Float, callback: DirInfoCallback<DirIterInfo>?
        ) {
            val files = dir.listFiles()
            if (files != null) {
                val dirCount = files.count { it.isDirectory }
                val dirPercent = percent / (1 + dirCount)
                for (f in files) {
                    if (f.isDirectory) {
                        walkDirInfo(f, rst, dirPercent, callback)
                    }
                    else {
                        rst.totalSize += f.length()
                        rst.fileNum++
                    }
                }
                rst.percent += dirPercent
            }
            else {
                // An unreadable directory adds its whole share at once, so progress still
                // completes.
                rst.percent += percent
            }
            callback?.onUpdate(rst)
        }

        @Throws(RuntimeException::class)
        fun createOutputFile(ctx: Context,
                             path: String? = null,
                             name: String? = null,
                             ext: String? = null,
                             useScoped: Boolean = true,
                             exclusive: Boolean = false,
                             preferCustom: Boolean = false,
                             preferExternal: Boolean = true,
                             inCache: Boolean = false,
                             needCreateFile: Boolean = false,
                             autoIncrease: Boolean = false,
                             copyMediaExif: Boolean = false) : File {
            // The name passed here is used only for getOutputDir's image check. It falls back to
            // "test" when path is null, and ext is appended as given, without a dot.
            val outDir = getOutputDir(ctx, useScoped, (path ?: "test") + (ext ?: ""), preferCustom, preferExternal, inCache)
            // With exclusive false, uniqueFileName has already skipped names of existing files.
            var file = createOutputFileIn(outDir, path, name, ext, exclusive)
            // autoIncrease: a name handed out before (even if its file was not written yet) is not
            // handed out again; "_2", "_3", ... are tried instead.
            if (autoIncrease) {
                var n = 1
                val base = file.nameWithoutExtension
                val dotExt = if (file.extension.isEmpty()) "" else "." + file.extension
                synchronized(issuedFiles) {
                    // set.add returns false for a path issued earlier in this process. From n = 2
                    // on, the candidate must also be absent on disk. If "scan.pdf" was issued
                    // before and "scan_2.pdf" is neither issued nor on disk, the result is
                    // scan_2.pdf. Paths rejected only for existing on disk still stay recorded.
                    while (!issuedFiles.add(file.absolutePath) || (n > 1 && file.exists())) {
                        n++
                        file = File(outDir, base + "_" + n + dotExt)
                    }
                }
            }
            // createNewFile returns false if the file already exists, and that result is ignored.
            // It throws IOException if the directory is missing.
            if (needCreateFile) {
                file.createNewFile()
            }
            // copyMediaExif: the file is still empty here, so the caller copies the EXIF once it
            // has written the image (ImgHandler.compressToFile).
            return file
        }

        /**
         * Absolute paths handed out by autoIncrease during this process. The set is only accessed
         * under its own lock in createOutputFile and never shrinks.
         */
        private val issuedFiles = HashSet<String>()

        @Throws(RuntimeException::class)
        fun createOutputFileIn(parentDir: File, path: String?, name: String?, ext: String?, exclusive: Boolean): File {
            // An ext of "pdf" becomes ".pdf", and an empty ext gives a name with no extension.
            // With exclusive true, the resolved name is returned even when a file with it already
            // exists.
            var (rName, realExt) = resolveNameAndExt(path, name, ext)
            if (realExt.isNotEmpty() && !realExt.startsWith(".")) {
                realExt = ".$realExt"
            }
            if (!exclusive) {
                // check exist files and generate new name
                rName = uniqueFileName(parentDir, rName, realExt)
            }
            return File(parentDir, rName + realExt)
        }

        @Throws(RuntimeException::class)
        fun writeFileListJson(files: List<File>, outTxt: File) {
            val charset = Charset.forName("utf-8")
            FileOutputStream(outTxt).use { outStream ->
                val records = mutableListOf<Map<String, Any>>()
                for (f in files) {
                    records.add(mapOf("path" to "file://" + f.absolutePath, "size" to f.length()))
                }
                val contents = JSON.toJSONString(records)
                val bytes = contents.toByteArray(charset)
                outStream.write(bytes)
            }
        }

        /**
         * Always returns a bitmap built by createBitmap from the full source area. filter selects
         * bilinear filtering, and the source bitmap is left as it is.
         */
        fun Bitmap.scaleBitmap(scaleX: Float, scaleY: Float, filter: Boolean = false): Bitmap {
            val matrix = Matrix()
            //缩放图片动作
            matrix.postScale(scaleX, scaleY)
            return Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, filter)
        }

        fun Bitmap.scaleBitmapTo(width: Int, height: Int, filter: Boolean = false): Bitmap {
            // The axes are scaled independently, so 400x300 to 200x150 gives 0.5 and 0.5, while a
            // mismatched target distorts the aspect ratio.
            val scaleX = width * 1f / this.width
            val scaleY = height * 1f / this.height
            return this.scaleBitmap(scaleX, scaleY, filter)
        }

        /**
         * Splits on "&" and decodes each pair. With a repeated key the last value wins, and an
         * empty segment such as in "a=1&&b=2" adds the key "" with an empty value.
         */
        fun parseQuery(query: String?): Map<String, String> {
            if (query.isNullOrBlank()) {
                return emptyMap()
            }
            return query
                .split("&")
                .map { parseQueryPair(it) }
                .associateBy({ it.key }, { it.value })
        }

        /**
         * return entry(key, value)
         */
        private fun parseQueryPair(param: String): AbstractMap.SimpleImmutableEntry<String, String> {
            // The split is at the first "=", so "a=b=c" gives key "a" with value "b=c". A leading
            // "=" such as "=x" makes the whole text the key. URLDecoder turns "+" into a space and
            // throws IllegalArgumentException on a malformed % escape.
            val idx = param.indexOf("=")
            val charset = StandardCharsets.UTF_8.name()
            return if (idx > 0) {
                AbstractMap.SimpleImmutableEntry(
                    URLDecoder.decode(param.substring(0, idx), charset),
                    URLDecoder.decode(param.substring(idx + 1), charset)
                )
            }
            else {
                AbstractMap.SimpleImmutableEntry(URLDecoder.decode(param, charset), "")
            }
        }

        /**
         * Closes dest through use even when copying throws, and leaves source open for the caller.
         */
        @Throws(RuntimeException::class)
        private fun copyStreamSafely(source: InputStream, dest: OutputStream) {
            // state: source not null
            // state: dest not null
            dest.use {
                copyStream(source, dest)
            }
        }
    }
}
