/*
 * Exposes native Android helpers to uni-app JavaScript as a module: each @JSMethod reads its
 * options from a fastjson JSONObject, works through the Android context of mUniSDKInstance, and
 * answers through a UniJSCallback. Replies are maps with success true plus data, and failures go
 * through UniUtils.sendError. Most caught throwables are also reported with sendWithAcra.
 * Downloads answer the callback at once with a random token, then stream progress and completion
 * as global events named by that token, so the script must listen on that name. The cache methods
 * call UniUtils.resolveWorkDir before listing the picture, document and cache directories.
 */
package com.drasanix.unibase

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

import cn.net.shoot.sharetracesdk.AppData
import cn.net.shoot.sharetracesdk.ShareTrace
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.drasanix.unibase.AdrUtils.Companion.fileDigest
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.taobao.weex.WXEnvironment
import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import uniutil.DownloadProgressListener
import app.uniutil.FileUriUtils
import app.uniutil.UniUtils

import org.acra.ktx.sendWithAcra

import logging.Logger

import java.io.File
import java.util.HashMap
import java.util.UUID

class UniTools : UniModule() {
  /**
   * Only Android O and later need the per-app unknown-sources grant, so older systems always
   * return true without any check.
   */
  private fun hasInstallPerm(): Boolean {
    val appCtx = mUniSDKInstance.context
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appCtx.packageManager.canRequestPackageInstalls()) {
      Logger.warn("no install perm")
      return false
    }
    return true
  }

  /**
   * Reports whether the running APK is debuggable, as Weex sees it. It runs on the UI thread and
   * has no error path.
   */
  @JSMethod(uiThread = true)
  fun appInfo(callback: UniJSCallback) {
    callback.invoke(mapOf(
      "debug" to WXEnvironment.isApkDebugable()
    ))
  }

  /**
   * Lets a script test the install grant before calling installPkg. It sends the same permission
   * denied error that installPkg uses.
   */
  @JSMethod(uiThread = false)
  fun checkInstallPerm(callback: UniJSCallback) {
    if (!hasInstallPerm()) {
      return UniUtils.sendError(callback, "permission denied")
    }
    callback.invoke(mapOf(
      "success" to true
    ))
  }

  /**
   * Returns one checkSelfPermission code per requested name, in the same order, so result[i]
   * belongs to names[i]. Codes are PackageManager values: 0 means granted and -1 means denied. An
   * empty names array gives an empty result with success true.
   */
  @JSMethod(uiThread = false)
  fun checkPermissions(opts: JSONObject, callback: UniJSCallback) {
    val appCtx = mUniSDKInstance.context
    try {
      // The error text is the localized miss_param string with the key name appended, the pattern
      // used throughout this module.
      val names = opts.getJSONArray("names") ?: return UniUtils.sendError(callback, getResStr(R.string.miss_param) + "names")
      val namesList = names.toJavaList(String::class.java) ?: return UniUtils.sendError(callback, getResStr(R.string.invalid_param) + "names")
      val res = mutableListOf<Int>()
      for (name in namesList) {
        res.add(ContextCompat.checkSelfPermission(appCtx, name))
      }
      callback.invoke(mapOf(
        "success" to true,
        "result" to res
      ))
    } catch (e: Throwable) {
      UniUtils.sendError(callback, "Error: $e")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun clearCache(opts: JSONObject, cb: UniJSCallback) {
    // Each flag defaults to false, so an empty options object deletes nothing and still reports
    // success.
    val clearImg = opts.getBoolean("imgs") ?: false
    val clearDoc = opts.getBoolean("docs") ?: false
    val clearOther = opts.getBoolean("others") ?: false

    try {
      // Resolves the non-cache work directory before the directory lists are built, as
      // iterCacheInfo also does. The returned path is not used here.
      UniUtils.resolveWorkDir(mUniSDKInstance, false)
      val toDels = mutableListOf<File>()
      if (clearImg) toDels.addAll(UniUtils.listPictureDirs(mUniSDKInstance.context))
      if (clearDoc) toDels.addAll(UniUtils.listDocumentDirs(mUniSDKInstance.context))
      if (clearOther) toDels.addAll(UniUtils.listCacheDirs(mUniSDKInstance.context))

      val info = AdrUtils.deleteFiles(toDels)
      // Runs after deletion so directories it just emptied can be removed as well.
      UniUtils.cleanEmptyDirs()

      cb.invoke(mapOf(
        "success" to true,
        "info" to info
      ))
    } catch (e: Exception) {
      Logger.error(e, "clearCache error")
      UniUtils.sendError(cb, e.message ?: "clearCache error")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun downloadFile(opts: JSONObject?, cb: UniJSCallback?) {
    // With no options or no callback there is nowhere to report, so it returns silently.
    if (opts == null || cb == null) {
      return
    }
    val url = opts.getString("url") ?: ""
    if (url.isBlank()) {
      return UniUtils.sendError(cb, getResStr(R.string.miss_param) + "url")
    }
    // The prefix check admits both http and https URLs.
    if (!url.startsWith("http")) {
      return UniUtils.sendError(cb, "`url`" + getResStr(R.string.must_be_format) + "http/https")
    }
    try {
      // save true stores the file under the persistent work directory. Any other value, including
      // an absent key, treats the download as cache.
      val isCache = opts.getBoolean("save") != true
      val baseDir = UniUtils.resolveWorkDir(mUniSDKInstance, isCache)
      val filename = opts.getString("filename") ?: ""
      // When filename is blank, the URL itself is passed to isImageFile to choose between the
      // Pictures and Documents subfolders.
      val fullPath = filename.ifBlank { url }
      val typePicture = UniUtils.isImageFile(fullPath)

      val storageDir = File(baseDir, if (typePicture) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOCUMENTS)
      if (!storageDir.exists()) {
        storageDir.mkdirs()
      }

      if (filename.isNotBlank()) {
        val targetFile = File(storageDir, filename + ".temp")
        // Rejects names that resolve outside storageDir. For example, filename ../x canonicalizes
        // into baseDir, which lacks the storageDir prefix plus separator, so the request fails
        // before any task is built.
        if (!targetFile.canonicalPath.startsWith(storageDir.canonicalPath + File.separator)) {
          return UniUtils.sendError(cb, getResStr(R.string.invalid_param) + "filename")
        }
      }

      val builder = DownloadTask.Builder(url, storageDir)
      // filename was defaulted to empty above, so this is only the blank test. A blank name lets
      // the server response decide the file name; otherwise the download is written as the name
      // plus .temp.
      if (filename.isNullOrBlank()) {
        builder.setFilenameFromResponse(true)
      } else {
        builder.setFilename(filename + ".temp")
      }
      // updateInterval, in milliseconds, throttles the onProgress events and defaults to 200.
      val interval = opts.getInteger("updateInterval") ?: 200
      builder.setMinIntervalMillisCallbackProcess(interval)
      // skipComplete defaults to true, letting the library skip a download it already finished.
      val passIfComplete = opts.getBoolean("skipComplete") ?: true //跳过已下载完的
      builder.setPassIfAlreadyCompleted(passIfComplete)

      val parallel = opts.getInteger("parallel") ?: 1 //下载分块同时进行数量
      // Only one connection is accepted, and any larger value is refused before the task is built.
      if (parallel > 1) return UniUtils.sendError(cb, "`parallel` > 1 would cause a bug!")
      builder.setConnectionCount(parallel)

      val task = builder.build()
      // The token is both the task tag and the global event name. It is returned through cb right
      // after enqueue.
      val token = UUID.randomUUID().toString()
      task.setTag(token)
      task.enqueue(object : DownloadProgressListener() {
        override fun onTaskEnd(task: DownloadTask, file: File?, cause: EndCause, exception: Exception?) {
          val fp = if (file != null) Uri.fromFile(file).toString() else ""
          Logger.debug("download package end [$token], $cause, $exception, $fp")
          mUniSDKInstance.fireGlobalEventCallback(token, mapOf(
            "status" to "complete",
            "cause" to cause.toString().lowercase(),
            "error" to exception?.message,
            "filePath" to fp,
            "progress" to currentProgress(),
            "totalBytesWritten" to bytesWritten(),
            "totalBytesExpectedToWrite" to bytesTotal()
          ))
        }

        // Every progress update carries status start. Offsets and totals are byte counts as
        // reported by the listener.
        override fun onProgress(currentOffset: Long, totalLength: Long, progress: Double) {
          mUniSDKInstance.fireGlobalEventCallback(token, mapOf(
            "status" to "start",
            "progress" to progress,
            "totalBytesWritten" to currentOffset,
            "totalBytesExpectedToWrite" to totalLength
          ))
        }
      })
      cb.invoke(mapOf(
        "success" to true,
        "token" to token
      ))
    } catch (e: Throwable) {
      Logger.error(e, "download file error")
      UniUtils.sendError(cb, "Error: $e")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun fileInfo(opts: JSONObject?, callback: UniJSCallback) {
    // When readPathOption yields null, this method returns without invoking the callback itself.
    val theFile = UniUtils.readPathOption(opts, callback, "path", true) ?: return
    if (opts == null) return
    val hash = opts.getString("hash") ?: ""
    try {
      val file = File(theFile)
      val res = mutableMapOf<String, Any?>(
        "success" to true,
        "lastModified" to file.lastModified(),
        "size" to file.length()
      )
      // hash names the digest algorithm handed to fileDigest, and an empty value skips hashing.
      if (hash.isNotEmpty()) {
        val hashVal = file.fileDigest(hash)
        res["hashVal"] = hashVal
        val format = opts.getString("format") ?: "default"
        // The dfsKey format joins digest, byte size and extension. A 2048-byte report.pdf with
        // digest abc gives abc_2048.pdf, and a file without an extension gets no suffix.
        if (format == "dfsKey") {
          val suff = file.extension.let { if (it.isNotEmpty()) ".$it" else it }
          res[format] = hashVal + "_" + file.length() + suff
        }
      }
      callback.invoke(res)
    } catch (e: Exception) {
      Logger.error(e, "fileInfo error")
      UniUtils.sendError(callback, e.message ?: "fileInfo error")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun fileInfos(opts: JSONObject?, callback: UniJSCallback) {
    if (opts == null) return
    val namesArr = opts.getJSONArray("files") ?: return UniUtils.sendError(callback, getResStr(R.string.miss_param) + "files")
    val namesList = namesArr.toJavaList(String::class.java) ?: return UniUtils.sendError(callback, getResStr(R.string.invalid_param) + "files")
    val hash = opts.getString("hash") ?: ""
    val resList = HashMap<String, Any?>()
    for (fp in namesList) {
      try {
        val file = File(fp.replace("file://", ""))
        var hashVal: String? = null
        if (hash.isNotEmpty()) {
          hashVal = file.fileDigest(hash)
        }
        resList[fp] = mapOf(
          "size" to file.length(),
          "lastModified" to file.lastModified(),
          "hashVal" to hashVal
        )
      } catch (e: Throwable) {
        resList[fp] = mapOf("error" to "Error: $e")
        e.sendWithAcra()
      }
    }

    callback.invoke(resList)
  }

  @JSMethod(uiThread = false)
  fun getShareTraceArgs(callback: UniJSCallback) {
    try {
      val listener = object : ShareTraceInstallListener {
        override fun onInstall(data: AppData?) {
          if (data == null) return UniUtils.sendError(callback, getResStr(R.string.empty_data) + "data")
          callback.invoke(mapOf(
            "success" to true,
            "channel" to data.channel,
            "params" to data.paramsData
          ))
        }

        override fun onError(code: Int, msg: String) {
          UniUtils.sendError(callback, "[$code]: $msg")
        }
      }
      ShareTrace.getInstallTrace(listener)
    } catch (e: Throwable) {
      Logger.error(e, "getShareTraceArgs error")
      UniUtils.sendError(callback, "Error: $e")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun installPkg(opts: JSONObject?, cb: UniJSCallback?) {
    val theFile = UniUtils.readPathOption(opts, cb, "path", false) ?: return
    if (opts == null) return
    try {
      val appCtx = mUniSDKInstance.context
      if (!hasInstallPerm()) {
        cb?.let { UniUtils.sendError(it, "permission denied") }
        return
      }

      val intent = Intent(Intent.ACTION_VIEW)
      intent.setDataAndType(
        FileUriUtils.getFileUri(appCtx, theFile),
        "application/vnd.android.package-archive"
      )
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

      appCtx.startActivity(intent)
      cb?.invoke(mapOf("success" to true))
    } catch (e: Throwable) {
      Logger.error(e, "installApk error")
      cb?.let { UniUtils.sendError(it, "ERROR: $e") }
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun isNetworkOk(callback: UniJSCallback) {
    try {
      val appCtx = mUniSDKInstance.context
      callback.invoke(mapOf(
          "success" to AdrUtils.isNetworkAvailable(appCtx)
      ))
    } catch (e: Throwable) {
      UniUtils.sendError(callback, "Error: $e")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun iterCacheInfo(callback: UniJSCallback) {
    try {
      UniUtils.resolveWorkDir(mUniSDKInstance, false)
      val imgInfo = AdrUtils.calcDirInfo(UniUtils.listPictureDirs(mUniSDKInstance.context))
      val docInfo = AdrUtils.calcDirInfo(UniUtils.listDocumentDirs(mUniSDKInstance.context))
      val othersInfo = AdrUtils.calcDirInfo(UniUtils.listCacheDirs(mUniSDKInstance.context))
      callback.invoke(mapOf(
        "success" to true,
        "imgs" to imgInfo,
        "docs" to docInfo,
        "others" to othersInfo
      ))
    } catch (e: Exception) {
      Logger.error(e, "iterCacheInfo error")
      UniUtils.sendError(callback, e.message ?: "iter error")
      e.sendWithAcra()
    }
  }

  /**
   * Only logs the result; no request code is handled.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    Logger.info("UniTools.onActivityResult: $requestCode $resultCode $data")
  }

  @JSMethod(uiThread = false)
  fun openAppSetting() {
    val appCtx = mUniSDKInstance.context
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    intent.data = Uri.parse("package:" + appCtx.packageName)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    appCtx.startActivity(intent)
  }

  @JSMethod(uiThread = false)
  fun renameFile(opts: JSONObject?, cb: UniJSCallback?) {
    val oldPath = UniUtils.readPathOption(opts, cb, "path", false) ?: return
    if (opts == null) return
    val oldFile = File(oldPath)
    if (!oldFile.isFile) {
      cb?.let { UniUtils.sendError(it, getResStr(R.string.file_not_found) + oldPath) }
      return
    }
    val target = opts.getString("target") ?: ""
    if (target.isBlank()) {
      cb?.let { UniUtils.sendError(it, getResStr(R.string.miss_param) + "`target`!") }
      return
    }
    var newPath = target.replace("file://", "")
    if (!newPath.startsWith("/")) {
      // 相对路径
      newPath = oldFile.parent + "/" + newPath
    }
    val dstFile = File(newPath)
    // A target equal to the source counts as success without touching the file.
    if (oldFile.absolutePath == dstFile.absolutePath) {
      cb?.invoke(mapOf("success" to true, "resPath" to ("file://" + newPath)))
      return
    }
    // An existing target is deleted only when rewrite is true and the target is a regular file.
    // Otherwise an error is sent and the source stays unchanged.
    val rewrite = opts.getBoolean("rewrite") ?: false
    if (dstFile.exists()) {
      if (rewrite) {
        if (!dstFile.isFile) {
          cb?.let { UniUtils.sendError(it, getResStr(R.string.target_cant_del)) }
          return
        } else if (!dstFile.delete()) {
          cb?.let { UniUtils.sendError(it, getResStr(R.string.target_del_fail)) }
          return
        }
      } else {
        cb?.let { UniUtils.sendError(it, getResStr(R.string.target_exist) + "!") }
        return
      }
    }
    try {
      // renameTo reports many failures by returning false, so success can be false while resPath
      // still names the intended path.
      val success = oldFile.renameTo(dstFile)
      cb?.invoke(mapOf(
        "success" to success,
        "resPath" to ("file://" + newPath)
      ))
    } catch (e: Throwable) {
      cb?.let { UniUtils.sendError(it, "Error:$e") }
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = true)
  fun showFileShare(opts: JSONObject?, cb: UniJSCallback?) {
    val filePath = UniUtils.readPathOption(opts, cb, "path", false) ?: return
    if (opts == null) return
    val title = opts.getString("title") ?: "发送到"
    try {
      val appCtx = mUniSDKInstance.context as Activity
      FileUriUtils(appCtx, filePath, title = title).share()
      cb?.invoke(JSONObject(mapOf(
        "success" to true
      )))
    } catch (e: Exception) {
      cb?.let { UniUtils.sendError(it, "Error: $e") }
      Logger.warn("share file Exp: $e")
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun uninstallPkg(opts: JSONObject?, callback: UniJSCallback?) {
    try {
      val appCtx = mUniSDKInstance.context
      val targetPkg = opts?.getString("package") ?: appCtx.packageName

      val uri = Uri.parse("package:${targetPkg}")
      val uninstallIntent = Intent(Intent.ACTION_DELETE)
      uninstallIntent.data = uri
      mUniSDKInstance.context.startActivity(uninstallIntent)
      callback?.invoke(mapOf("success" to true))
    } catch (e: Throwable) {
      Logger.error(e, "uninstallPkg error")
      callback?.let { UniUtils.sendError(it, "ERROR: $e") }
      e.sendWithAcra()
    }
  }

  @JSMethod(uiThread = false)
  fun zipFiles(opts: JSONObject?, cb: UniJSCallback?) {
    if (cb == null) return
    if (opts == null) return UniUtils.sendError(cb, getResStr(R.string.miss_param) + "opts")
    val outName = opts.getString("outName") ?: ""
    if (outName.isBlank()) return UniUtils.sendError(cb, getResStr(R.string.miss_param) + "outName")
    val wrapRoot = opts.getBoolean("wrapRoot") ?: true
    val itemsArr = opts.getJSONArray("items") ?: return UniUtils.sendError(cb, getResStr(R.string.miss_param) + "items")
    try {
      val appCtx = mUniSDKInstance.context
      val outputFile = AdrUtils.createOutputFile(appCtx, outName)
      val itemsList = mutableListOf<AdrUtils.ZipItem>()
      for (item in itemsArr) {
        if (item is JSONObject) {
          itemsList.add(JSON.toJavaObject(item, AdrUtils.ZipItem::class.java))
        }
      }
      AdrUtils.zipItems(outputFile, itemsList, wrapRoot)
      cb.invoke(mapOf(
        "success" to true,
        "path" to "file://${outputFile.absolutePath}",
        "size" to outputFile.length()
      ))
    } catch (e: Throwable) {
      Logger.error(e, "zipFiles error")
      UniUtils.sendError(cb, "Error: $e")
      e.sendWithAcra()
    }
  }

  /**
   * Builds error messages: the localized text comes first, with the parameter name appended
   * directly after it.
   */
  fun getResStr(code: Int): String {
    return mUniSDKInstance.context.resources.getString(code)
  }
}
