package com.drasanix.imgprocesser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.drasanix.pagedt.DetectConfig
import com.drasanix.unibase.AdrUtils
import com.drasanix.unibase.R

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import callback.ResultCallback
import app.uniutil.UniUtils

import org.acra.ktx.sendWithAcra

import logging.Logger
import com.drasanix.imgprocesser.Utils.toFile
import com.drasanix.unibase.AdrUtils.Companion.scaleBitmap
import com.drasanix.unibase.AdrUtils.Companion.scaleBitmapTo
import yolo.detect.YoloPageDetector

import kotlin.math.roundToInt

/**
 * Every exported method is annotated with uiThread = false, so the bridge runs decoding, filtering
 * and file writes off the UI thread, and the result reaches JS only through the callback.
 */
class UniImgHandler : UniModule() {
    /**
     * Used by miniFilters for its preview files: it always passes true as the private flag,
     * needCreateFile = false and autoIncrease = true, whereas makeFile asks for the file to be
     * created and lets the caller choose private.
     */
    private fun makeCacheFile(sourcePath: String? = null,
                              fileNameSuffix: String? = null,
                              targetExt: String? = null): File {
        val context = mUniSDKInstance.context
        return AdrUtils.createOutputFile(context, sourcePath, fileNameSuffix, targetExt, true,
            needCreateFile = false,
            autoIncrease = true)
    }

    /**
     * Callers map user options onto private, either as !savePublic or as the inverse of saveFile;
     * when the argument is left out, the default of true is used.
     */
    private fun makeFile(sourcePath: String? = null,
                         fileNameSuffix: String? = null,
                         targetExt: String? = null,
                         private: Boolean = true
    ): File {
        val context = mUniSDKInstance.context
        return AdrUtils.createOutputFile(context, sourcePath, fileNameSuffix, targetExt, private,
            needCreateFile = true)
    }

    /**
     * Resolves a string resource against the SDK instance's context; the handlers use it with
     * R.string.miss_param to prefix errors about a missing items or text option.
     */
    fun getResStr(resId: Int): String {
        return mUniSDKInstance.context.resources.getString(resId)
    }

    companion object {
        private const val TAG = "UniImgHandler"

        /**
         * The eight names applyFilter accepts, checked before any decoding so that an unknown name
         * fails cheaply; applyFilter's when must cover the same names. Except for contrast, they
         * match the key prefixes of the previews built by miniFilters.
         */
        private val allowFilters = setOf("smart", "bright", "contrast", "sharpen", "gray",
            "soft_binary", "binary", "save_ink"
        )
    }

    /**
     * 合并图片，组成一张画布
     */
    @UniJSMethod(uiThread = false)
    fun imgCombine(args: JSONObject?, cb: UniJSCallback?) {
        // With no args or no callback, the method returns silently and JS receives no answer.
        if (args == null || cb == null) return
        val imgListRaw = args.getJSONArray("images")
        // A missing or empty images array is reported as an error before any bitmap is allocated.
        if (imgListRaw.isNullOrEmpty()) {
            UniUtils.sendError(cb, "`opts.images` is required")
            return
        }
        try {
            // fastjson getIntValue yields 0 for absent keys, so a missing outWidth or outHeight
            // reaches createBitmap as 0; Android then throws IllegalArgumentException, which the
            // catch below reports. A missing quality becomes JPEG quality 0.
            val outWidth = args.getIntValue("outWidth")
            val outHeight = args.getIntValue("outHeight")
            val quality = args.getIntValue("quality")
            // RGB_565 stores 16 bits per pixel and has no alpha, so the white erase below is the
            // background wherever no image lands.
            val bitmap: Bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565)
            bitmap.eraseColor(Color.WHITE)
            val canvas = Canvas(bitmap)
            // Items are drawn in array order, so a later image covers earlier ones where they
            // overlap.
            for (i in 0 until imgListRaw.size) {
                // A null entry is skipped; the remaining entries are still drawn.
                val imgItem: JSONObject = imgListRaw.getJSONObject(i) ?: continue
                val targetW = imgItem.getIntValue("width")
                val targetH = imgItem.getIntValue("height")
                // getDouble returns a nullable boxed value, so an absent centre or rotation
                // defaults to 0.0. A centre of (0,0) places the image's middle on the canvas's
                // top-left corner.
                val centerX = imgItem.getDouble("centerX") ?: 0.toDouble()
                val centerY = imgItem.getDouble("centerY") ?: 0.toDouble()
                val rotate = imgItem.getDouble("rotate") ?: 0.toDouble()
                var imgPath = imgItem.getString("path")

                if (imgPath.startsWith("file://")) {
                    imgPath = imgPath.substring(7)
                }

                // decodeFile returns null when the file cannot be read or decoded; the whole call
                // then ends with an error, and nothing is written for items drawn before this one.
                val srcImg = BitmapFactory.decodeFile(imgPath) ?: run {
                    UniUtils.sendError(cb, "image not found: $imgPath")
                    return
                }

                // The image is scaled to the item's target size first, because the half-size shift
                // in the matrix below assumes the bitmap is exactly targetW x targetH.
                val scaled = srcImg.scaleBitmapTo(targetW, targetH, true)

                val matrix = Matrix()
                // Steps run in order: shift the image so its centre sits at the origin, rotate
                // about that centre, then move it to (centerX, centerY). The half-size shift
                // assumes scaled is targetW x targetH. Example: 200x100 at 90 degrees, centre
                // (300,300): the top-left corner goes (0,0) -> (-100,-50) -> (50,-100) ->
                // (350,200).
                matrix.postTranslate(-targetW * 0.5f, -targetH * 0.5f)
                // The angle is in degrees; on Android's y-down canvas, a positive value turns the
                // image clockwise on screen.
                matrix.postRotate(rotate.toFloat())
                matrix.postTranslate(centerX.toFloat(), centerY.toFloat())

                // A null Paint draws with default settings, and the matrix carries the whole
                // placement, including rotation.
                canvas.drawBitmap(scaled, matrix, null)
            }
            // The output is a new private JPEG whose name carries the "_combine" suffix; no source
            // path is passed, so the name does not depend on any input image.
            val outputFile = makeFile(fileNameSuffix = "_combine", targetExt = ".jpg")
            FileOutputStream(outputFile).use {
                val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                bitmap.recycle()
                // length() is read after compress has written through the open stream, so size
                // reports the bytes just written.
                val rst = mapOf("success" to ok, "resPath" to "file://$outputFile", "size" to outputFile.length())
                cb.invoke(JSONObject(rst))
            }
        } catch (e: Exception) {
            Logger.error(e, "imghandler.imgCombine error")
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 提取二维码，有可能是隐写二维码
     */
    @UniJSMethod(uiThread = false)
    fun detectHiddenWM(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        try {
            // use closes the stream once decoding finishes; the bitmap stays alive until the
            // detection callback recycles it.
            val bitmap: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }
            ImgHandler.detectWatermark(
                bitmap, true, object : ResultCallback<String> {
                    override fun onResult(s: String?, err: String?) {
                        // The callback owns the decoded bitmap, so it is freed here on both the
                        // error path and the success path, before anything is reported.
                        bitmap.recycle()
                        if (err != null) {
                            UniUtils.sendError(cb, err)
                            return
                        }
                        // On success the map carries the detected text as it came from
                        // detectWatermark, with success fixed to true.
                        val rst = mapOf("success" to true, "text" to s)
                        cb.invoke(rst)
                    }
                })
        } catch (e: Exception) {
            Logger.error(e, "detectHiddenWM error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 在图像上绘制元素
     */
    @UniJSMethod(uiThread = false)
    fun drawOnBitmap(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        val itemList = args.getJSONArray("items")
        if (itemList.isNullOrEmpty()) {
            UniUtils.sendError(cb, "${getResStr(R.string.miss_param)}: items")
            return
        }
        // Defaults: JPEG quality 75, and a private file unless savePublic is true; fileName only
        // feeds the output name.
        val quality = args.getInteger("quality") ?: 75
        val public = args.getBoolean("savePublic") ?: false
        val fileName = args.getString("fileName")
        try {
            val items = ArrayList<ImgHandler.DrawItem>()
            for (i in 0 until itemList.size) {
                // Each entry is bound by fastjson onto ImgHandler.DrawItem; null entries are
                // skipped, so the drawn list can be shorter than the items array.
                val item = itemList.getJSONObject(i)?.toJavaObject(ImgHandler.DrawItem::class.java) ?: continue
                items.add(item)
            }
            val options = BitmapFactory.Options()
            // Decoding as mutable lets the loaded bitmap be drawn on directly; the return value of
            // drawItems is unused, so the edits happen on overlay itself, and that bitmap is
            // written out.
            options.inMutable = true
            val overlay = BitmapFactory.decodeFile(srcPath, options)
            ImgHandler.drawItems(overlay, items)
            // The caller's fileName takes the place of a source path for naming, and the extension
            // is forced to .jpg.
            val outputFile = makeFile(sourcePath = fileName, targetExt = ".jpg", private = !public)
            FileOutputStream(outputFile).use {
                // Map entries are evaluated in order, so compress has written the file before
                // outputFile.length() is read for size.
                cb.invoke(mapOf(
                    "success" to overlay.compress(Bitmap.CompressFormat.JPEG, quality, it),
                    "resPath" to "file://$outputFile",
                    "size" to outputFile.length(),
                    "width" to overlay.width,
                    "height" to overlay.height
                ))
                overlay.recycle()
            }
        } catch (e: Throwable) {
            Logger.error(e, "drawOnBitmap error")
            UniUtils.sendError(cb, "Error: $e")
        }
    }

    /**
     * 四点裁剪，不足四点时自动检测页面
     */
    @UniJSMethod(uiThread = false)
    fun quadCrop(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        try {
            val bitmap: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }

            // A missing points array parses to an empty list, so an empty list or any count other
            // than four triggers page detection.
            var points = parsePoints(args.getJSONArray("points"))
            if (points.size != 4) {
                // The detector is created from the module context, and its config is read from the
                // same args object as the other options.
                val detectedPages = YoloPageDetector
                    .getInstance(mUniSDKInstance.context)
                    .detect(bitmap, DetectConfig.fromJson(args))

                // use first page
                if (detectedPages.isNotEmpty())
                    points = detectedPages.first().points
            }

            // Cropping happens only with exactly four points. For example, if three points are
            // given and no page is detected, the image is saved uncropped, and the three points
            // are still returned.
            val finalBmp: Bitmap = if (points.size != 4) bitmap else ImgHandler.cropQuad(bitmap, points)

            // Rotation is applied only for a non-zero degree; otherwise the cropped or original
            // bitmap is written as it is.
            val degree = args.getInteger("degree") ?: 0
            val rotateOut = if (degree != 0) ImgHandler.rotate(finalBmp, degree) else finalBmp

            // saveFile true makes the file non-private; when saveFile is absent, the output stays
            // private.
            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            val quality = args.getInteger("quality") ?: 100
            // No targetExt is passed, so the output name and extension are derived from srcPath by
            // createOutputFile.
            val outFile = makeFile(sourcePath = srcPath, private = private)
            rotateOut.toFile(outFile, quality)
            val rst = mapOf(
                "success" to true,
                "resPath" to "file://${outFile.absolutePath}",
                "width" to rotateOut.width,
                "height" to rotateOut.height,
                "size" to outFile.length(),
                "points" to points
            )
            cb.invoke(JSONObject(rst))
            bitmap.recycle()
            rotateOut.recycle()
        } catch (e: Exception) {
            Logger.error(e, "quadCrop Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * Turns a JSON array of {x, y} objects into integer Points; quadCrop uses it as its corner
     * list, and a null array yields an empty list.
     */
    fun parsePoints(points: JSONArray?): List<Point> {
        val ret = mutableListOf<Point>()
        val pl = points ?: return ret
        for (i in 0 until pl.size) {
            val pm = pl.getJSONObject(i)
            val px = pm.getFloat("x")
            val py = pm.getFloat("y")
            // roundToInt rounds to the nearest integer, with halves going up: x 10.5 becomes 11,
            // and y 3.2 becomes 3.
            ret.add(Point(px.roundToInt(), py.roundToInt()))
        }

        return ret
    }

    /**
     * 智能调节压缩参数
     */
    @UniJSMethod(uiThread = false)
    fun smartCompress(args: JSONObject?, cb: UniJSCallback?) {
        if (args == null || cb == null) return
        val imgList = args.getJSONArray("images")
        if (imgList.isNullOrEmpty()) {
            UniUtils.sendError(cb, "`opts.images` is required")
            return
        }
        try {
            val picList: MutableList<MutableMap<String, Any?>> = mutableListOf()
            for (i in 0 until imgList.size) {
                // Each entry is copied into a fresh map with String keys, so compressBatch
                // receives MutableMap<String, Any?> whatever key types fastjson produced; null
                // entries are skipped.
                val pic = imgList.getJSONObject(i)?.toJavaObject(MutableMap::class.java) ?: continue
                val tPic = mutableMapOf<String, Any?>()
                pic.forEach { (k, v) ->
                    tPic[k.toString()] = v
                }
                picList.add(tPic)
            }

            // The "quality" option is passed as the target (default 75), and "mode" selects the
            // compression type (default 0).
            val desSize = args.getInteger("quality") ?: 75
            val compressType = args.getInteger("mode") ?: 0
            ImgHandler.compressBatch(mUniSDKInstance.context, picList, desSize, compressType, true)
            // The same map objects given to compressBatch are returned as images, so any entries
            // compressBatch adds or changes in them reach JS.
            val rst = mapOf("success" to true, "images" to picList)
            cb.invoke(rst)
        } catch (e: Exception) {
            Logger.error(e, "imghandler.smartCompress error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    @UniJSMethod(uiThread = false)
    fun cpsQualities(args: JSONObject?, cb: UniJSCallback?) {
        if (args == null || cb == null) return
        val imgList = args.getJSONArray("images")
        if (imgList.isNullOrEmpty()) {
            UniUtils.sendError(cb, "`opts.images` is required")
            return
        }

        try {
            val qualities = HashMap<String, Any?>()
            for (i in 0 until imgList.size) {
                val srcPath = imgList.getString(i) ?: continue
                val trimPath = if (srcPath.startsWith("file://")) srcPath.substring(7) else srcPath
                val fp = File(trimPath)
                // Paths that are not regular files get no entry in qualities, and no error is
                // reported for them.
                if (fp.isFile) {
                    val bounds = ImgHandler.decodeBounds(trimPath)
                    // Multiplying by 1L keeps the product in Long: 50000 x 50000 = 2,500,000,000
                    // would overflow Int, while 4000 x 3000 gives 12,000,000 either way.
                    val pixelCount = bounds.outWidth * 1L * bounds.outHeight
                    // The estimate is computed from the pixel count and the file's byte size only;
                    // no pixels are decoded, since decodeBounds is used for the dimensions.
                    val q = ImgHandler.calcQualityFromBytes(pixelCount, fp.length().toInt())
                    qualities[srcPath] = q
                }
            }

            val rst = mapOf("success" to true, "qualities" to qualities)
            cb.invoke(rst)
        } catch (e: Exception) {
            Logger.error(e, "imghandler.cpsQualities error")
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 长截图拼接
     */
    @UniJSMethod(uiThread = false)
    fun longConcat(args: JSONObject?, cb: UniJSCallback?) {
        // Unlike the other handlers, a missing args object is reported as an error instead of
        // being ignored, but only when a callback exists.
        cb ?: return
        if (args == null) {
            UniUtils.sendError(cb, "`opts` is required")
            return
        }

        val sliceParts = args.getJSONArray("paths")
        if (sliceParts.isNullOrEmpty()) {
            UniUtils.sendError(cb, "`opts.paths` is required")
            return
        }

        try {
            val srcPaths = mutableListOf<String>()
            for (path in sliceParts) {
                srcPaths.add(path.toString().replace("file://", ""))
            }
            val slices = mutableListOf<Bitmap>()
            for (path in srcPaths) {
                // Slices are decoded in array order and kept together in memory until stitching is
                // done.
                FileInputStream(path).use {
                    slices.add(BitmapFactory.decodeStream(it))
                }
            }

            // A margin of 20 is used when none is given.
            val margin = args.getInteger("margin") ?: 20
            var bitmap = ImgHandler.stitchVertical(slices, margin)

            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            val quality = args.getInteger("quality") ?: 100
            // The output name is derived from the first slice's path.
            val outputFile = makeFile(sourcePath = srcPaths[0], private = private)
            var savedPath = bitmap.toFile(outputFile, quality)

            var count = 0
            // An empty file after writing is treated as a failed write: the bitmap is scaled to
            // 0.66 per side and written again, up to 30 times. For example, 1080x20000 becomes
            // about 713x13200, so each pass keeps roughly 44% of the pixels.
            while (outputFile.length() == 0.toLong() && count < 30) {
                count++
                val nw = bitmap.scaleBitmap(0.66f, 0.66f, true)
                // The previous bitmap is freed as soon as its smaller copy exists; on the first
                // pass, that is the stitched result, not one of the slices.
                bitmap.recycle()
                bitmap = nw

                savedPath = bitmap.toFile(outputFile, quality)
            }

            // Slices are freed only after stitching and every write attempt are finished.
            for (si in slices) {
                si.recycle()
            }

            // If the file is still empty after all retries, the error reports the last dimensions
            // tried.
            if (outputFile.length() == 0.toLong()) {
                UniUtils.sendError(cb, "write image to file fail [${bitmap.width}, ${bitmap.height}]")
                bitmap.recycle()
                return
            }

            // resPath comes from what toFile returned, not from outputFile.
            val rst = mapOf(
                "success" to true,
                "resPath" to "file://$savedPath",
                "size" to outputFile.length(),
                "imgWidth" to bitmap.width,
                "imgHeight" to bitmap.height
            )
            cb.invoke(JSONObject(rst))
            bitmap.recycle()
        } catch (e: Exception) {
            Logger.error(e, "longConcat Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 添加水印
     */
    @UniJSMethod(uiThread = false)
    fun markText(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        try {
            // When text is absent, a fixed default string is used as the watermark text.
            val markText = args.getString("text") ?: "水印内容"
            val quality = args.getInteger("quality") ?: 75

            val textSize = args.getFloat("textSize") ?: 20f
            // markType and position are integers mapped through fromValue, defaulting to the
            // Single mode and the Center position.
            val markType = args.getInteger("markType") ?: ImgHandler.WmMode.Single.value
            val markMode = ImgHandler.WmMode.fromValue(markType)
            val markPos = args.getInteger("position") ?: ImgHandler.WMPos.Center.value
            val wmPos = ImgHandler.WMPos.fromValue(markPos)

            var bitmap: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }

            val fw = args.getInteger("outWidth") ?: 0
            val fh = args.getInteger("outHeight") ?: 0
            // Scaling happens only when both outWidth and outHeight are positive; otherwise the
            // decoded size is kept.
            if (fh > 0 && fw > 0) {
                val nb = bitmap.scaleBitmapTo(fw, fh)
                bitmap.recycle()
                bitmap = nb
            }

            ImgHandler.addWatermark(
                mUniSDKInstance.context,
                bitmap, markText, textSize, markMode, wmPos,
                object: ResultCallback<Bitmap> {
                    override fun onResult(wm: Bitmap?, err: String?) {
                        // Both the error path and the null-result path free the source bitmap
                        // before reporting, because the callback owns it.
                        if (!err.isNullOrEmpty()) {
                            bitmap.recycle()
                            UniUtils.sendError(cb, err)
                            return
                        }
                        if (wm == null) {
                            bitmap.recycle()
                            UniUtils.sendError(cb, "output is empty!")
                            return
                        }
                        // The output is a private JPEG named after the source file.
                        val outputFile = makeFile(sourcePath = srcPath, targetExt = ".jpg")
                        FileOutputStream(outputFile).use {
                            val ok = wm.compress(Bitmap.CompressFormat.JPEG, quality, it)
                            // The source and watermarked bitmaps are freed only after compress has
                            // finished writing the result.
                            bitmap.recycle()
                            wm.recycle()
                            val rst = mapOf("success" to ok, "resPath" to "file://$outputFile", "size" to outputFile.length())
                            cb.invoke(JSONObject(rst))
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Logger.error(e, "markText error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 水印在图像底部
     */
    @UniJSMethod(uiThread = false)
    fun markWithBtm(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        val markImg = args.getString("markImg")?.replace("file://", "")
        if (markImg.isNullOrBlank()) {
            UniUtils.sendError(cb, "`markImg` is required")
            return
        }

        try {
            // Defaults: a fixed mark text, no bottom margin, and JPEG quality 100.
            val markText = args.getString("markText") ?: "示例应用"
            val marginBtm = args.getFloat("marginBtm") ?: 0f
            val quality = args.getInteger("quality") ?: 100

            // decodeFile returns null on failure, so each image gets its own error naming the path
            // that failed.
            val srcBmp = BitmapFactory.decodeFile(srcPath)
            if (srcBmp == null) {
                UniUtils.sendError(cb, "open image fail, path: $srcPath")
                return
            }

            val markBmp = BitmapFactory.decodeFile(markImg)
            if (markBmp == null) {
                UniUtils.sendError(cb, "open mark image fail, path: $markImg")
                return
            }

            val targetBmp = ImgHandler.appendMarkBelow(srcBmp, markBmp, markText, marginBtm)
            // Both inputs are freed once appendMarkBelow has produced targetBmp, which is the only
            // bitmap still needed for writing.
            srcBmp.recycle()
            markBmp.recycle()

            // No private argument is passed, so this output is always private.
            val outputFile = makeFile(sourcePath = srcPath)
            val outPath = targetBmp.toFile(outputFile, quality)
            // The size keys here are imgWidth and imgHeight, as in longConcat; drawOnBitmap and
            // buildQrCode use width and height.
            val rst = mapOf("success" to true, "resPath" to "file://$outPath", "imgWidth" to targetBmp.width, "imgHeight" to targetBmp.height)
            cb.invoke(JSONObject(rst))
            targetBmp.recycle()
        } catch (e: Exception) {
            Logger.error(e, "markWithBtm Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 样本压缩
     */
    @UniJSMethod(uiThread = false)
    fun miniFilters(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        // Previews are built from a copy reduced by Utils.getResizedBitmap with maxSize (default
        // 400), not from the full image, so seven filter passes stay cheap.
        val maxSize = args.getInteger("maxSize") ?: 400
        try {
            val fullPic = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }
            val shrinkPic = Utils.getResizedBitmap(fullPic, maxSize)
            // Each preview adds a <name>_preview path and a <name>_title display string; the names
            // are the allowFilters entries except contrast.
            val ret = mutableMapOf<String, Any>("success" to true)
            val quality = args.getInteger("quality") ?: 100

            // Every preview is written to its own cache file from makeCacheFile, with quality
            // defaulting to 100.
            ret["smart_preview"] = "file://" + ImgHandler.smartEnhance(shrinkPic, true).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["smart_title"] = "智能优化"

            ret["bright_preview"] = "file://" + ImgHandler.setImgBar(shrinkPic).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["bright_title"] = "增亮"

            ret["sharpen_preview"] = "file://" + ImgHandler.enhanceSharp(shrinkPic).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["sharpen_title"] = "增强并锐化"

            ret["gray_preview"] = "file://" + ImgHandler.gray(shrinkPic).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["gray_title"] = "灰度"

            ret["soft_binary_preview"] = "file://" + ImgHandler.softBinary(shrinkPic).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["soft_binary_title"] = "黑白(柔和)"

            ret["binary_preview"] = "file://" + ImgHandler.walfBinary(shrinkPic).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["binary_title"] = "黑白"

            ret["save_ink_preview"] = "file://" + ImgHandler.saveInk(shrinkPic).toFile(
                makeCacheFile(fileNameSuffix = null, targetExt = ".jpg"),
                quality
            )
            ret["save_ink_title"] = "省墨"

            // The full and shrunken bitmaps are freed only after all seven previews have been
            // written.
            fullPic.recycle()
            shrinkPic.recycle()
            cb.invoke(JSONObject(ret))
        } catch (e: Exception) {
            Logger.error(e, "miniFilters Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 图片 resize
     */
    @UniJSMethod(uiThread = false)
    fun resize(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        try {
            val bitmap: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }

            // Both dimensions are required, but they are checked only after the source has been
            // decoded.
            val outWidth = args.getInteger("outWidth")
            val outHeight = args.getInteger("outHeight")
            if (outWidth == null || outHeight == null) {
                UniUtils.sendError(cb, "outWidth/outHeight is null")
                return
            }

            val resizeMode = args.getString("mode") ?: "cv_best"
            // Only "cv_best", which is also the default, selects the slower path; any other mode
            // string sets fastMode.
            val fastMode = resizeMode != "cv_best"
            val resized = ImgHandler.resize(bitmap, outWidth, outHeight, fastMode)

            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            val quality = args.getInteger("quality") ?: 80
            // The extension is copied from the source, so "/a/photo.png" produces a ".png" output;
            // no source path is passed, so the name itself is not derived from it.
            val outputFile = makeFile(targetExt = ".${File(srcPath).extension}", private = private)
            val outPath = resized.toFile(outputFile, quality)
            bitmap.recycle()
            resized.recycle()

            cb.invoke(JSONObject(
                mapOf(
                    "success" to true,
                    "resPath" to "file://$outPath",
                    "size" to outputFile.length()
                )
            ))
        } catch (e: Exception) {
            Logger.error(e, "resize Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }


    /**
     * 旋转图像
     */
    @UniJSMethod(uiThread = false)
    fun rotate(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        try {
            val bitmap: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }
            // ImgHandler.rotate runs even for a degree of 0, unlike quadCrop, which skips rotation
            // in that case.
            val degree = args.getInteger("degree") ?: 0

            val rotated = ImgHandler.rotate(bitmap, degree)
            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            val quality = args.getInteger("quality") ?: 100
            val outputFile = makeFile(sourcePath = srcPath, private = private)
            val outPath = rotated.toFile(outputFile, quality)
            bitmap.recycle()
            rotated.recycle()
            cb.invoke(JSONObject(mapOf("success" to true, "resPath" to "file://$outPath")))
        } catch (e: Exception) {
            Logger.error(e, "rotate Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 修改图片的明亮度
     */
    @UniJSMethod(uiThread = false)
    fun setImgBar(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return
        try {
            val bitmap: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }
            val bright = args.getFloat("bright") ?: 0f
            val contrast = args.getInteger("contrast")
            // A missing contrast is passed as 0, while the raw nullable value goes into the file
            // name.
            val work = ImgHandler.setImgBar(bitmap, bright, contrast ?: 0)

            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            val quality = args.getInteger("quality") ?: 100
            val outputFile = makeFile(
                sourcePath = srcPath,
                fileNameSuffix = "_hl_${bright}_$contrast",
                private = private
            )
            val outPath = work.toFile(outputFile, quality)
            Logger.debug("setImgBar, bright: $bright  contrast: $contrast  src: $srcPath  dst: $outPath")
            bitmap.recycle()
            work.recycle()
            cb.invoke(JSONObject(mapOf("success" to true, "resPath" to "file://$outPath")))
        } catch (e: Exception) {
            Logger.error(e, "setImgBar Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 图像滤镜
     */
    @UniJSMethod(uiThread = false)
    fun applyFilter(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return

        val filterName = args.getString("name")
        // A null name and an unknown name share one error, which lists every supported filter.
        if (filterName == null || filterName !in allowFilters) {
            UniUtils.sendError(cb, "`opts.name`($filterName) is not support, all supported: $allowFilters")
            return
        }

        try {
            val fullPic: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }
            // binThres (default 27) goes to soft_binary unchanged and to binary as a fraction, so
            // 27 becomes 0.27.
            val binThres = args.getInteger("binThres") ?: 27
            Logger.debug("apply filter: $filterName, binThres: $binThres")
            // The else branch cannot be reached after the allowFilters check; it is there to make
            // the when total.
            val imgFilter: Bitmap = when(filterName) {
                "smart" -> ImgHandler.smartEnhance(fullPic)
                // bright is one brightening step, as miniFilters' preview; contrast raises the
                // contrast by 32 of its -127..127 range.
                "bright" -> ImgHandler.setImgBar(fullPic)
                "contrast" -> ImgHandler.setImgBar(fullPic, 0F, 32)
                "sharpen" -> ImgHandler.enhanceSharp(fullPic)     //增强+锐化
                "gray" -> ImgHandler.gray(fullPic)
                "soft_binary" -> ImgHandler.softBinary(fullPic, binThres)
                "binary" -> ImgHandler.walfBinary(fullPic, 0, 0, binThres * 0.01f)
                "save_ink" -> ImgHandler.saveInk(fullPic)
                else -> throw IllegalArgumentException("unsupported filter: $filterName")
            }

            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            val quality = args.getInteger("quality") ?: 100
            // The filter name becomes a file name suffix, so gray produces a name ending in
            // "_gray".
            val outputFile = makeFile(sourcePath = srcPath, fileNameSuffix = "_$filterName", private = private)
            val outPath = imgFilter.toFile(outputFile, quality)
            fullPic.recycle()
            imgFilter.recycle()
            cb.invoke(JSONObject(
                mapOf(
                    "success" to true,
                    "resPath" to "file://$outPath"
                )
            ))
        } catch (e: Exception) {
            Logger.error(e, "applyFilter Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 格式转换
     */
    @UniJSMethod(uiThread = false)
    fun toFormat(args: JSONObject?, cb: UniJSCallback?) {
        val srcPath = UniUtils.readPathOption(args, cb, "path") ?: return
        if (args == null || cb == null) return

        // An absent format becomes an empty string, which falls through to the unsupported-format
        // error.
        val format = args.getString("format") ?: ""
        val quality = args.getInteger("quality") ?: 75

        try {
            val source: Bitmap = FileInputStream(srcPath).use { BitmapFactory.decodeStream(it) }
            val private = args.getBoolean("saveFile")?.let { !it } ?: true
            // The extension uses the format string as given, so "jpeg" produces a ".jpeg" file
            // even though it maps to the same JPEG encoder as "jpg".
            val outFile = makeFile(sourcePath = srcPath, targetExt = ".$format", private = private)
            val f = when (format) {
                "png" -> Bitmap.CompressFormat.PNG
                "jpg" -> Bitmap.CompressFormat.JPEG
                "jpeg" -> Bitmap.CompressFormat.JPEG
                "webp" -> Bitmap.CompressFormat.WEBP
                else -> {
                    UniUtils.sendError(cb, "unsupported format: $format")
                    return
                }
            }
            FileOutputStream(outFile).use {
                // For PNG, Android ignores the quality value, because that format is lossless.
                val ok = source.compress(f, quality, it)
                source.recycle()
                cb.invoke(JSONObject(
                    mapOf(
                        "success" to ok,
                        "resPath" to "file://$outFile"
                    )
                ))
            }
        } catch (e: Exception) {
            Logger.error(e, "convert img format Error")
            e.sendWithAcra()
            UniUtils.sendError(cb, "Error: ${e.message}")
        }
    }

    /**
     * 生成二维码
     */
    @UniJSMethod(uiThread = false)
    fun buildQrCode(args: JSONObject?, cb: UniJSCallback?) {
        if (args == null || cb == null) return
        val text = args.getString("text") ?: run {
            UniUtils.sendError(cb, "${getResStr(R.string.miss_param)}: text")
            return
        }

        // Defaults: a 400x400 code, error correction level "L", no margin, and JPEG quality 75.
        val width = args.getInteger("width") ?: 400
        val height = args.getInteger("height") ?: 400
        val errCorrectLevel = args.getString("errCorrectLevel") ?: "L"
        val margin = args.getInteger("margin") ?: 0
        val colorBlack = args.getString("colorBlack")
        val colorWhite = args.getString("colorWhite")
        val quality = args.getInteger("quality") ?: 75
        val public = args.getBoolean("savePublic") ?: false
        try {
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException otherwise; the catch below reports that. An empty or absent
            // value falls back to black or white.
            val colorBlackInt = if (colorBlack.isNullOrEmpty()) Color.BLACK else Color.parseColor(colorBlack)
            val colorWhiteInt = if (colorWhite.isNullOrEmpty()) Color.WHITE else Color.parseColor(colorWhite)

            val bitmap = ImgHandler.createQrCode(
                text = text, width = width, height = height,
                correction = errCorrectLevel,
                margin = margin,
                black = colorBlackInt,
                white = colorWhiteInt)

            // savePublic true writes a non-private JPEG; otherwise the code image is kept private.
            val outputFile = makeFile(targetExt = ".jpg", private = !public)
            FileOutputStream(outputFile).use {
                val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                cb.invoke(JSONObject(
                    mapOf(
                        "success" to ok,
                        "resPath" to "file://$outputFile",
                        "size" to outputFile.length(),
                        "width" to bitmap.width,
                        "height" to bitmap.height
                    )
                ))
                bitmap.recycle()
            }
        } catch (e: Throwable) {
            Logger.error(e, "buildQrCode error")
            UniUtils.sendError(cb, "Error: $e")
        }
    }
}
