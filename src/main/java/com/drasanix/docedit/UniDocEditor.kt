package com.drasanix.docedit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.drasanix.imgprocesser.ImgHandler
import com.drasanix.imgprocesser.ImgHandler.WMPos
import com.drasanix.imgprocesser.ImgHandler.WmMode
import com.drasanix.unibase.AdrUtils

import app.pdf.ImageLayouter
import app.pdf.PageSizes
import app.pdf.PdfImageEditor
import app.uniutil.UniUtils
import logging.Logger

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.acra.ktx.sendWithAcra

public class UniDocEditor : UniModule() {
    /**
     * Parent of every coroutine started in workerScope. Because it is a plain Job and not a
     * supervisor, an exception escaping any launched block would cancel it and every later launch
     * in the scope, which is why each launched block catches Throwable itself.
     */
    private val parentJob = Job()
    private val workerScope = CoroutineScope(Dispatchers.IO + parentJob) // 指定在 IO 调度器上

    @UniJSMethod(uiThread = false)
    public fun drawImg(args: JSONObject?, cb: UniJSCallback?) {
        // With no arguments or no callback the call returns without any reply to the JavaScript
        // side.
        if (args == null || cb == null) return

        try {
            // UniUtils.sendError returns Unit, so the elvis branch both reports "data type error"
            // and leaves the method.
            val jsonData: Img2PDFRequest =
                JSON.toJavaObject(args, Img2PDFRequest::class.java) ?: return UniUtils.sendError(
                    cb,
                    "data type error"
                )
            // The paths in the request are rewritten against mUniSDKInstance before ImageLayouter
            // reads the request.
            jsonData.convertAbsPath(mUniSDKInstance)
            val converter = ImageLayouter(jsonData)
            // Only a layout result is produced here and no file is written; the result is
            // serialised with JSON.toJSON into "data".
            val result = converter.build(true)
            cb.invoke(
                mapOf(
                    "success" to true,
                    "data" to JSON.toJSON(result),
                )
            )
        } catch (e: Exception) {
            // Every failure is logged, sent to the callback as text and also reported through
            // ACRA.
            Logger.error(e, "docedit.drawImg")
            UniUtils.sendError(cb, "Error: ${e}")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = false)
    public fun img2pdf(args: JSONObject?, cb: UniJSCallback?) {
        if (args == null || cb == null) return

        try {
            // PageSizes is initialised with the context before any PDF work; addTextMark and
            // setPdfPwd do the same before opening a PdfImageEditor.
            PageSizes.ensureInitialized(mUniSDKInstance.context)

            val jsonData: Img2PDFRequest =
                JSON.toJavaObject(args, Img2PDFRequest::class.java) ?: return UniUtils.sendError(
                    cb,
                    "data type error"
                )

            jsonData.convertAbsPath(mUniSDKInstance)

            val _outFileName = jsonData.outFileName
            // A blank name becomes null, so createOutputFile picks the name itself.
            val outFileName =
                if (_outFileName == null || _outFileName.isBlank()) null else jsonData.outFileName
            // PDFWriter fills the file created here, so the reported size is read only after
            // writing has finished.
            val outFile = AdrUtils.createOutputFile(mUniSDKInstance.context, outFileName, ext = ".pdf")
            PDFWriter.create(jsonData, outFile)
            cb.invoke(
                mapOf<String, Any>(
                    "success" to true,
                    "path" to "file://${outFile.absolutePath}",
                    "size" to outFile.length()
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "img2pdf error : $e")
            UniUtils.sendError(cb, "Error: ${e}")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = false)
    public fun getFileInfo(args: JSONObject?, cb: UniJSCallback?) {
        val path = UniUtils.readPathOption(args, cb, "path", true)
        // This also drops the call without a reply when the path, the arguments or the callback is
        // missing.
        if (path.isNullOrBlank() || args == null || cb == null) return
        try {
            val fileExtension = UniUtils.getFileExtension(path)
            // The extension must equal "pdf" exactly; any other value is reported as an
            // unsupported type.
            if (fileExtension == "pdf") {
                val pdfEditor = PdfImageEditor(filePath = path)
                val documentInfo = pdfEditor.getDocInfo()
                pdfEditor.close()
                cb.invoke(mapOf("success" to true, "data" to JSON.toJSON(documentInfo)))
            } else {
                UniUtils.sendError(cb, "unsupport type: $fileExtension")
            }
        } catch (e: Throwable) {
            Logger.error(e, "UniDocEditor.getFileInfo error: $path")
            UniUtils.sendError(cb, "Error: ${e}")
        }
    }

    @UniJSMethod(uiThread = false)
    public fun compressPDF(args: JSONObject?) {
        val path = UniUtils.readPathOption(args, null, "path", false)
        if (path.isNullOrBlank() || args == null) return
        val token = args.getString("token") ?: return
        val quality = args.getInteger("quality") ?: 75
        try {
            // At quality 100 or above nothing is compressed. For example, quality 120 stores a
            // finished entry that points at the original file with its current size.
            if (quality >= 100) {
                taskStaMap[token] = mapOf(
                    "success" to true, "progress" to 100,
                    "outPath" to "file://${path}",
                    "size" to File(path).length()
                )
                return
            }
            // The entry exists before the job starts, so a poll made right after this call already
            // finds the token.
            taskStaMap[token] = mapOf(
                "success" to true, "progress" to 0
            )

            // The editor is opened on the calling thread, so a file that fails to open is reported
            // on the token by the outer catch.
            val pdfEditor = PdfImageEditor(filePath = path)
            workerScope.launch {
                try {
                    // A negative total marks a failed run. Otherwise the progress is a Float
                    // percentage: for example, 3 of 12 scanned gives 25.0, while the start and end
                    // entries use Int 0 and 100.
                    pdfEditor.compressImages(quality).collect { result ->
                        if (result.total < 0) {
                            taskStaMap[token] = mapOf(
                                "success" to false,
                                "msg" to (result.error ?: "压缩失败")
                            )
                            pdfEditor.close()
                        } else if (result.scanned < result.total) {
                            // 计算进度比例
                            val progress = (result.scanned * 100.0f) / result.total

                            taskStaMap[token] = mapOf("success" to true, "progress" to progress)
                        } else {
                            // Reaching scanned == total means compression is done. Saving runs in
                            // a child coroutine of the collecting job, and only after the save
                            // does the entry carry outPath and size; a failed save is reported
                            // on the token and kept from cancelling the shared scope.
                            launch(Dispatchers.IO) {
                                try {
                                    // The compressed document goes to a new file; its size is read
                                    // after the `use` block has closed the stream.
                                    val out = AdrUtils.createOutputFile(
                                        mUniSDKInstance.context,
                                        path,
                                        ext = ".pdf"
                                    )
                                    FileOutputStream(out).use { pdfEditor.save(it) }
                                    taskStaMap[token] = mapOf(
                                        "success" to true, "progress" to 100,
                                        "outPath" to "file://${out.absolutePath}",
                                        "size" to out.length()
                                    )
                                } catch (e: Throwable) {
                                    pdfEditor.close()
                                    Logger.error(e, "compressPDF save error")
                                    taskStaMap[token] = mapOf("success" to false, "msg" to (e.message))
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // This covers failures thrown while the compression flow is being collected,
                    // and reports them on the same token.
                    pdfEditor.close()
                    Logger.error(e, "compressPDF error")
                    e.sendWithAcra()
                    taskStaMap[token] = mapOf(
                        "success" to false,
                        "msg" to (e.message)
                    )
                }
            }
        } catch (e: Exception) {
            // Only the synchronous part lands here: reading the file size, opening the editor and
            // launching the job.
            Logger.error(e, "compressPDF error")
            taskStaMap[token] = mapOf(
                "success" to false,
                "msg" to (e.message)
            )
            e.sendWithAcra()
        }
    }

    /**
     * It runs on the UI thread because it only reads the map. Nothing in this class removes
     * entries, so the last state of a token stays readable for repeated polls.
     */
    @UniJSMethod(uiThread = true)
    public fun getTaskStatus(args: JSONObject?, cb: UniJSCallback?) {
        if (args == null || cb == null) return
        val token = args.getString("token")
        if (token == null || token.isBlank()) return UniUtils.sendError(cb, "`token` is required")

        val result = taskStaMap[token]
        if (result == null) return UniUtils.sendError(cb, "token[${token}] is invalid")
        cb.invoke(result)
    }

    @UniJSMethod(uiThread = false)
    public fun addTextMark(args: JSONObject?, cb: UniJSCallback?) {
        val path = UniUtils.readPathOption(args, cb, "path", true)
        if (path.isNullOrBlank() || args == null || cb == null) return

        try {
            val ctx = mUniSDKInstance.context
            val markText = args.getString("markText")
            val markSize = args.getFloat("markSize") ?: 20f
            val typeInt = args.getInteger("markType") ?: 0
            // The Hidden mode is rejected before any file is opened.
            val type = WmMode.fromValue(typeInt)
            if (type == WmMode.Hidden) return UniUtils.sendError(
                cb,
                "digit watermark unsupported!"
            )

            val posInt = args.getInteger("markPos") ?: 0

            val pos = WMPos.fromValue(posInt)

            if (markText == null || markText.isBlank()) return UniUtils.sendError(
                cb,
                "`markText` is invalid"
            )

            PageSizes.ensureInitialized(ctx)

            // For each page, a transparent ARGB bitmap of the page size is created, ImgHandler
            // draws the watermark on it, and stampMarks applies the bitmaps to the pages by their
            // keys. For example, a 595.3 × 841.9 page gives a 595 × 842 bitmap.
            val pdfEditor = PdfImageEditor(filePath = path)
            val pageRects = pdfEditor.getPageSizes()
            val pageWatermarks = HashMap<String, Bitmap>()
            for ((key, pageRect) in pageRects) {

                val pageBmp = Bitmap.createBitmap(
                    pageRect.width.roundToInt(), pageRect.height.roundToInt(), Bitmap.Config.ARGB_8888
                )
                val wmBmp = ImgHandler.addWatermark(
                    ctx = ctx,
                    img = pageBmp,
                    text = markText,
                    textSize = markSize,
                    wmMode = type,
                    wmPosition = pos,
                    null
                )
                // A page whose watermark bitmap comes back null is left out of the map and so gets
                // no mark.
                if (wmBmp == null) continue
                pageWatermarks[key] = wmBmp
            }
            pdfEditor.stampMarks(pageWatermarks)

            val out = AdrUtils.createOutputFile(ctx, path)
            FileOutputStream(out).use { pdfEditor.save(it) }
            cb.invoke(
                mapOf(
                    "success" to true,
                    "outPath" to "file://${out.absolutePath}", "size" to out.length()
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "add text mark fail")
            // The exception message is sent when it exists, otherwise a fixed fallback text.
            UniUtils.sendError(cb, e.message ?: "添加水印失败")
        }

    }

    /**
     * 合并pdf
     * @param files List<String> 待合并pdf列表
     */
    @UniJSMethod(uiThread = false)
    public fun mergePdfs(args: JSONObject?, cb: UniJSCallback?) {
        if (args == null || cb == null) return
        try {
            val jsonArr = args.getJSONArray("files")
            if (jsonArr == null) return UniUtils.sendError(cb, "`files` is required")

            // Each entry of `files` is read as a String path and passed to PdfMerger as it is.
            val files = jsonArr.toJavaList(String::class.java)
            if (files == null) return UniUtils.sendError(cb, "`files` is invalid")
            val merger = PdfMerger(files)

            // No name is passed, so the output name is left to createOutputFile; the merged
            // document is streamed into it.
            val out = AdrUtils.createOutputFile(mUniSDKInstance.context, ext = ".pdf")
            FileOutputStream(out).use { merger.mergeAndSave(it) }
            cb.invoke(
                mapOf(
                    "success" to true,
                    "outPath" to "file://${out.absolutePath}", "size" to out.length()
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "merge pdfs fail")
            UniUtils.sendError(cb, e.message ?: "合并失败")
        }
    }

    @UniJSMethod(uiThread = false)
    public fun setPdfPwd(args: JSONObject?, cb: UniJSCallback?) {
        val path = UniUtils.readPathOption(args, cb, "path", true)
        if (path.isNullOrBlank() || args == null || cb == null) return
        try {
            val ctx = mUniSDKInstance.context
            val readPwd = args.getString("readPwd")
            val editPwd = args.getString("editPwd")
            val mode = args.getString("mode")
            // Only the mode "unlock" removes security. Any other value, or no mode at all,
            // encrypts with readPwd and editPwd, either of which may be null.
            val isUnlock = mode == "unlock"
            PageSizes.ensureInitialized(ctx)

            val pdfEditor = if (isUnlock) {
                // Unlocking opens the file with the read password first, then strips its security
                // before saving.
                val editor = PdfImageEditor(filePath = path, password = readPwd ?: "")
                editor.removeSecurity()
                editor
            } else {
                val editor = PdfImageEditor(filePath = path)
                editor.encrypt(readPwd, editPwd)
                editor
            }

            val out = AdrUtils.createOutputFile(ctx, path)
            FileOutputStream(out).use { pdfEditor.save(it, false) }
            cb.invoke(
                mapOf(
                    "success" to true, "outPath" to "file://${out.absolutePath}",
                    "size" to out.length()
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "set pdf pwd error")
            UniUtils.sendError(cb, e.message ?: "设置失败")
        }
    }

    @UniJSMethod(uiThread = false)
    public fun sortPdfPages(args: JSONObject?, cb: UniJSCallback?) {
        val path = UniUtils.readPathOption(args, cb, "path", true)
        if (path.isNullOrBlank() || args == null || cb == null) return
        try {
            // The indices are passed to selectPages unchanged; a missing or unreadable array is
            // reported as an empty sort parameter.
            val pageIdxs = args.getJSONArray("pageIdxs")?.toJavaList(Int::class.java)
            if (pageIdxs == null) return UniUtils.sendError(cb, "排序参数为空")
            val pdfEditor = PdfImageEditor(filePath = path)
            pdfEditor.selectPages(pageIdxs)
            val out = AdrUtils.createOutputFile(mUniSDKInstance.context, path)
            FileOutputStream(out).use { pdfEditor.save(it) }
            cb.invoke(
                mapOf(
                    "success" to true,
                    "outPath" to "file://${out.absolutePath}", "size" to out.length()
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "sort pdf pages error")

            UniUtils.sendError(cb, e.message ?: "排序错误")
        }
    }

    @UniJSMethod(uiThread = false)
    public fun rendPdfToImgs(args: JSONObject?) {
        val path = UniUtils.readPathOption(args, null, "path", false)
        if (path.isNullOrBlank() || args == null) return

        val token = args.getString("token") ?: return
        // A value of 0 (the default) or 1 leaves the rendered size uncapped.
        val maxPageSize = args.getInteger("maxPageSize") ?: 0
        // PDF page sizes are in points, 72 per inch, so the dpi is turned into a scale factor. For
        // example, dpi 144 gives a scale of 2, and a missing dpi or any value up to 1 gives 1.
        val scale = (args.getFloat("dpi") ?: 0f).let {
            if (it > 1f) it / 72f else 1f
        }
        val quality = args.getInteger("quality") ?: 85
        // Limits between 1 and 1499 pick display rendering, while larger limits or no limit pick
        // print rendering. For example, 1200 renders for display and 2000 for print.
        val renderMode = if (maxPageSize in 1..1499)
            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
        else PdfRenderer.Page.RENDER_MODE_FOR_PRINT

        // The renderer is declared outside the coroutine so the coroutine's finally block can
        // reach it.
        var pdfRenderer: PdfRenderer? = null
        try {
            // The list is filled only by the coroutine and is published in the final status entry.
            val imgs = ArrayList<Map<String, Any>>()
            // The progress-0 entry is written before the job starts, so a fast job's final entry
            // is not overwritten.
            taskStaMap[token] = mapOf("success" to true, "progress" to 0)
            // The job runs on Dispatchers.Default instead of the scope's IO dispatcher, but it is
            // still a child of parentJob.
            workerScope.launch(Dispatchers.Default) {
                var page: PdfRenderer.Page? = null
                try {
                    pdfRenderer = PdfRenderer(
                        ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
                    )
                    val total = pdfRenderer!!.pageCount
                    for (i in 0 until total) {
                        page = pdfRenderer!!.openPage(i)
                        var pw = page.width * scale
                        var ph = page.height * scale
                        // The size is scaled down keeping its aspect ratio. For example, a 612 ×
                        // 792 page at scale 2 is 1224 × 1584; a limit of 1000 gives a ratio of
                        // min(0.817, 0.631) = 0.631, so the result is about 773 × 1000.
                        if (maxPageSize > 1 && (pw > maxPageSize || ph > maxPageSize)) {
                            val scaleRatio = min(maxPageSize / pw, maxPageSize / ph)
                            pw *= scaleRatio
                            ph *= scaleRatio
                        }
                        val bmp = Bitmap.createBitmap(pw.roundToInt(), ph.roundToInt(), Bitmap.Config.ARGB_8888)
                        // The bitmap is filled with white before rendering, so areas the page
                        // leaves transparent come out white in the JPEG, which has no alpha.
                        Canvas(bmp).drawColor(Color.WHITE)
                        page.render(bmp, null, null, renderMode)
                        // Each page goes to its own cache file, compressed at the requested
                        // quality (85 by default).
                        val out = AdrUtils.createOutputFile(
                            mUniSDKInstance.context,
                            ext = ".jpg",
                            inCache = true
                        )
                        FileOutputStream(out).use {
                            bmp.compress(Bitmap.CompressFormat.JPEG, quality, it)
                        }
                        imgs.add(
                            mapOf(
                                "path" to "file://${out.absolutePath}",
                                "size" to out.length(),
                                "width" to bmp.width,
                                "height" to bmp.height
                            )
                        )
                        page.close()
                        page = null

                        // Progress counts finished pages. For example, after page index 2 of 4 it
                        // is 75.0.
                        taskStaMap[token] =
                            mapOf("success" to true, "progress" to (100.0f * (i + 1) / total))
                    }
                    // The final entry replaces the progress entry, carrying Int 100 together with
                    // each page's path, size and pixel dimensions.
                    taskStaMap[token] = mapOf("success" to true, "progress" to 100, "imgs" to imgs)
                } catch (e: Throwable) {
                    Logger.error(e, "Exception while rendPdfToImgs: ${e.message}")
                    e.sendWithAcra()
                    taskStaMap[token] =
                        mapOf("success" to false, "msg" to (e.message))
                } finally {
                    // Closing the renderer also releases the file descriptor opened for it, on
                    // success and on failure alike. A page a failure left open is closed first, as
                    // the renderer refuses to close while a page is open.
                    page?.close()
                    pdfRenderer?.close()
                }
            }
        } catch (e: Throwable) {
            // This catches only failures raised before the job is launched; failures inside the
            // job are reported by its own catch.
            Logger.error(e, "Exception while rendPdfToImgs: ${e.message}")
            e.sendWithAcra()
            taskStaMap[token] = mapOf("success" to false, "msg" to (e.message))

        }
    }

    companion object {
        /**
         * It lives in the companion object, so it is shared by every module instance. It is keyed
         * by the caller's token, and starting a task again with the same token overwrites that
         * token's entry.
         */
        val taskStaMap = ConcurrentHashMap<String, Map<String, Any?>>()
    }

}
