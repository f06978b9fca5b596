package com.drasanix.imgprocesser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import androidx.annotation.Keep
import androidx.exifinterface.media.ExifInterface
import callback.ResultCallback
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.drasanix.unibase.AdrUtils
import com.drasanix.unibase.AdrUtils.Companion.scaleBitmap
import com.watermark.androidwm.WatermarkBuilder
import com.watermark.androidwm.WatermarkDetector
import com.watermark.androidwm.bean.WatermarkPosition
import com.watermark.androidwm.bean.WatermarkText
import com.watermark.androidwm.listener.BuildFinishListener
import com.watermark.androidwm.listener.DetectFinishListener
import com.watermark.androidwm.task.DetectionReturnValue
import logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.acra.ktx.sendWithAcra

class ImgHandler {

  /**
   * Integer codes for single-mode watermark placement; addWatermark reads them only when the mode
   * is WmMode.Single.
   */
  enum class WMPos(val value: Int) {
    Center(0),
    BtmLeft(1),
    BtmRight(2),
    TopRight(3),
    TopLeft(4);

    companion object {
      /**
       * Scans values() in declaration order; an int with no matching code makes first throw
       * NoSuchElementException rather than return null.
       */
      fun fromValue(value: Int): WMPos {
        return values().first { it.value == value }
      }
    }
  }

  /**
   * Integer codes for how addWatermark renders the text: one placed copy, a rotated tile, or an
   * invisible mark delivered through a callback.
   */
  enum class WmMode(val value: Int) {
    Single(0),
    Tile(1),
    Hidden(2);

    companion object {
      /**
       * Any code other than 0, 1 or 2 throws NoSuchElementException from first.
       */
      fun fromValue(value: Int): WmMode {
        return values().first { it.value == value }
      }
    }
  }

  @Keep
  class DrawItem {
    /**
     * When null, drawItems decodes imgPath and stores the result here, so a reused item is decoded
     * only once.
     */
    var bitmap: Bitmap? = null
    var x = 0
    var y = 0
    var imgPath = ""
    var width = 100
    var height = 100
    var zIndex = 1
  }

  /**
   * Named companion, so every function below is callable as ImgHandler.name or
   * ImgHandler.ImgProcessor.name.
   */
  companion object ImgProcessor {

    private val TAG = "ImgHandler"
    /**
     * Pairs a quality step (5 to 100 in steps of 5) with an ascending ratio that ends at 1.0.
     * calcQuality interpolates from the first column to the second, and calcQualityFromBytes goes
     * the other way.
     */
    private val QUALITY_TABLE = arrayOf(
            5 to 0.029166875,
            10 to 0.038939513,
            15 to 0.047157352,
            20 to 0.054654053,
            25 to 0.061260387,
            30 to 0.067146831,
            35 to 0.073939156,
            40 to 0.079833090,
            45 to 0.088048611,
            50 to 0.095449196,
            55 to 0.104053283,
            60 to 0.116091694,
            65 to 0.133393844,
            70 to 0.154987517,
            75 to 0.181144834,
            80 to 0.222196048,
            85 to 0.286561932,
            90 to 0.391312458,
            95 to 0.636960484,
            100 to 1.000000000
    )

    /**
     * Rows are ordered by descending first value; scaleByBytes searches the second column and
     * estimateBytes the first.
     */
    private val SIZE_TABLE = arrayOf(
            208058354 to 55667306,
            187775436 to 51905646,
            169474463 to 47997903,
            152953024 to 44337554,
            138044179 to 41002007,
            124585032 to 37956301,
            112433556 to 35031701,
            101474625 to 32448147,
            91576848 to 30045425,
            82648098 to 27684799,
            74593028 to 25381755,
            67317480 to 23282876,
            60752230 to 21494584,
            54824720 to 19977737,
            49487328 to 18559356,
            44660192 to 17034295,
            40305827 to 15602031,
            36372960 to 14283360,
            32828580 to 13213178,
            29632194 to 12157329,
            26738127 to 11150763,
            24132933 to 10217993,
            21780984 to 9333694,
            19655672 to 8492857,
            17742650 to 7728649,
            16010606 to 7063181,
            14450778 to 6488270,
            13038543 to 5993182,
            11770107 to 5529011,
            10621064 to 5073661,
            9586359 to 4659743,
            8651306 to 4269717,
            7807725 to 3917729,
            7044900 to 3575161,
            6358350 to 3263695,
            5740140 to 2976465,
            5178472 to 2719347,
            4675630 to 2478021,
            4218600 to 2258530,
            3808132 to 2056040,
            3435234 to 1874488,
            3100832 to 1707536,
            2799950 to 1560193,
            2525418 to 1419074,
            2278536 to 1290918,
            2057165 to 1178025,
            1857713 to 1073893,
            1676268 to 979824,
            1512654 to 894848,
            1364176 to 814666,
            1232322 to 741995,
            1112338 to 675916,
            1003408 to 612815,
            905850 to 560395,
            816669 to 510565,
            737304 to 463695,
            665994 to 427417,
            600768 to 385994,
            542300 to 355062,
            489042 to 322573,
            441792 to 293437,
            398763 to 270977,
            359840 to 246137,
            325052 to 225388,
            293125 to 205758,
            264478 to 187013,
            238572 to 171012,
            215472 to 156394,
            194438 to 141821,
            175329 to 130743,
            158355 to 118602,
            143008 to 108384,
            128754 to 98766,
            116624 to 90542,
            105094 to 83190,
            94785 to 76816,
            85514 to 70136,
            77361 to 63198,
            69845 to 58567,
            62713 to 52677,
            56650 to 48381,
            51156 to 44854,
            46128 to 40674,
            41772 to 36903,
            37632 to 33454,
            34080 to 30693,
            30704 to 28408,
            27648 to 24938,
            24934 to 23478,
            22490 to 21808,
            20460 to 20072,
            18252 to 18408,
            16688 to 16452,
            14946 to 15623,
            13534 to 14472,
            12192 to 12435,
            11011 to 12073,
            9890 to 10967,
            8938 to 10300,
            8112 to 9109,
            7326 to 8954,
            6580 to 7809,
            5963 to 7578,
            5292 to 6622,
            4800 to 6061,
            4332 to 5747,
            3888 to 5172,
            3588 to 5196,
            3185 to 4520,
            2914 to 4173,
            2596 to 4103,
            2352 to 3827,
            2120 to 3482,
            1938 to 3449,
            1728 to 3033,
            1564 to 2887,
            1419 to 2764,
            1271 to 2468,
            1131 to 2438,
            1036 to 2376,
            945 to 2361,
            850 to 2175,
            768 to 1832,
            690 to 1866,
            638 to 1840,
            567 to 1847,
            520 to 1784,
            475 to 1733,
            414 to 1569,
            374 to 1447,
            336 to 1342,
            300 to 1369,
            266 to 1338,
            252 to 1325,
            221 to 1253,
            192 to 1173,
            192 to 1173,
            165 to 1193,
            154 to 1188,
            130 to 1156,
            130 to 1156,
            108 to 1085,
            99 to 1095,
            88 to 1058
    )

    /**
     * Finds the first row whose step is at least qualityOffset and interpolates the ratio linearly
     * from the row before it, or from (0, 0.0). It divides the first argument by that ratio and
     * passes the result to scaleByBytes; compressBatch passes a byte count here. Example: offset
     * 52 falls between 50 and 55, so p = 0.095449196 + 0.4 × 0.008604087 ≈ 0.09889, and 100 / p
     * rounds to 1011.
     */
    fun calcQuality(targetSizeKb: Int, qualityOffset: Int): Int {
      var idx = 0
      for (i in QUALITY_TABLE.indices) {
        if (qualityOffset <= QUALITY_TABLE[i].first) {
          break
        }
        idx++
      }
      val low = if (idx > 0) {
        QUALITY_TABLE[idx - 1]
      } else {
        // Offsets of 5 or below interpolate from zero: an offset of 3 gives p = 0.6 × 0.029166875
        // ≈ 0.0175.
        Pair(0, 0.0)
      }
      val high = QUALITY_TABLE[idx]
      val p = low.second + (qualityOffset - low.first).toDouble() / (high.first - low.first) * (high.second - low.second)
      return scaleByBytes((targetSizeKb / p).roundToLong())
    }

    /**
     * Scans from the top and stops at the first row whose second value is below origBytes. It then
     * multiplies origBytes by that row's first/second. Example: 1,000,000 passes 1,073,893 and
     * stops at 1676268 to 979824, so p ≈ 1.7108 and the result is about 1.71 million.
     */
    fun scaleByBytes(origBytes: Long): Int {
      var idx = 0
      for (i in SIZE_TABLE.indices) {
        if (origBytes > SIZE_TABLE[i].second) {
          break
        }
        idx++
      }
      // If no row is small enough, the last row is used: 1011 gives 1011 × 88 / 1058 ≈ 84.
      if (idx == SIZE_TABLE.size) {
        idx = SIZE_TABLE.size - 1
      }
      val t = SIZE_TABLE[idx]
      val p = t.first * 1.0F / t.second
      return (p * origBytes).roundToInt()
    }

    /**
     * Turns bytes divided by estimateBytes(area), capped at 1, into a quality by interpolating
     * within a 5-step QUALITY_TABLE span. A ratio of 0.1 lies between 0.095449196 (50) and
     * 0.104053283 (55): p is about 0.471, so 55 - 2.36 rounds to 53.
     */
    fun calcQualityFromBytes(area: Long, bytes: Int): Int {
      // An area of exactly 100 or an empty file is reported as full quality without consulting the
      // tables.
      if (area == 100L || bytes == 0) {
        return 100
      }
      // bytes is compared with the table-based estimate for this area. Capping the ratio at 1.0
      // keeps the result at or below 100.
      val q = bytes.toDouble() / estimateBytes(area)
      val qFix = if (q > 1) {
        1.0
      } else {
        q
      }
      // The loop finds the first row whose ratio reaches qFix. Because the last ratio is 1.0, any
      // qFix up to 1.0 stops inside the table.
      var idx = 0
      for (i in QUALITY_TABLE.indices) {
        if (qFix <= QUALITY_TABLE[i].second) {
          break
        }
        idx++
      }
      val low = if (idx > 0) {
        QUALITY_TABLE[idx - 1].second
      } else {
        0.0
      }
      val t = if (idx < QUALITY_TABLE.size) {
        QUALITY_TABLE[idx]
      } else {
        QUALITY_TABLE.last()
      }
      // p is how far qFix sits below the upper row, as a fraction of the 5-step span. Example:
      // qFix 0.01 at row 5 gives p ≈ 0.657, and 5 − 3.29 rounds to 2.
      val p = (t.second - qFix) / (t.second - low)
      return (t.first - 5 * p).roundToInt()
    }

    /**
     * Stops at the first row whose first value is below area and scales area by that row's
     * second/first. Example: 12,000,000 stops at 11770107 to 5529011, giving about 12,000,000 ×
     * 0.46975 ≈ 5.64 million. Areas below 88 use the last row.
     */
    fun estimateBytes(area: Long): Int {
      var idx = 0
      for (i in SIZE_TABLE.indices) {
        if (area > SIZE_TABLE[i].first) {
          break
        }
        idx++
      }
      if (idx == SIZE_TABLE.size) {
        idx = SIZE_TABLE.size - 1
      }
      val t = SIZE_TABLE[idx]
      val p = t.second * 1.0F / t.first
      return (p * area).roundToInt()
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory only fills outWidth, outHeight and mime type in
     * options and allocates no pixels. The call's return value is therefore ignored.
     */
    fun decodeBounds(imgPath: String): BitmapFactory.Options {
      val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
      }
      BitmapFactory.decodeFile(imgPath, options)
      return options
    }

    @Throws(FileNotFoundException::class)
    fun compressToFile(ctx: Context, imgPath: String, destSize: Float, qualityMode: Int, infoMap: MutableMap<String, Any?>?, keepExifAttrs: Boolean): File {
      val filePath = imgPath.replace("file://", "")
      val f = File(filePath)
      if (!f.isFile) {
        throw FileNotFoundException("file not found")
      }
      // use closes the input stream when the block ends; the block's last expression, the output
      // file, becomes the result.
      val file = FileInputStream(f).use {
        val bitmap = BitmapFactory.decodeStream(it)
        val btm = removeTransparentBorder(bitmap)
        val outFileExt = if (btm.hasAlpha()) {
          ".png"
        } else {
          ".jpg"
        }
        val file = AdrUtils.createOutputFile(ctx, ext = outFileExt, copyMediaExif = keepExifAttrs)
        FileOutputStream(file).use { outStream ->
          compressBitmap(btm, destSize, outStream, qualityMode, infoMap)
          if (infoMap != null) {
            // compressBitmap always stores "outImg" when given a map, so the cast holds. The
            // bitmap is recycled and the key removed so the map never carries a recycled bitmap;
            // compressBatch later reuses the key for the output path.
            val bitmap2 = infoMap["outImg"] as Bitmap
            bitmap2.recycle()
            infoMap.remove("outImg")
          }
        }
        // compressBitmap can hand back btm itself as "outImg" when it does not scale, in which
        // case it was just recycled above, hence the check.
        if (!btm.isRecycled) {
          btm.recycle()
        }
        // The source's EXIF (orientation, time, camera, place) goes to a JPEG output; the pixel
        // sizes stay the new ones.
        if (keepExifAttrs && outFileExt == ".jpg") {
          // Runs after the FileOutputStream block has closed, so saveAttributes rewrites the
          // finished JPEG rather than a half-written one.
          val srcExif = ExifInterface(f)
          val outExif = ExifInterface(file)
          for (tag in KEPT_EXIF_TAGS) {
            // Only tags present in the source are copied; absent ones are left as the output
            // already has them.
            srcExif.getAttribute(tag)?.let { outExif.setAttribute(tag, it) }
          }
          outExif.saveAttributes()
        }
        file
      }
      return file
    }

    /**
     * Each GPS coordinate is listed with its _REF tag, which carries the hemisphere or the sign of
     * the altitude in EXIF. Copying a coordinate without its reference would misplace it.
     */
    private val KEPT_EXIF_TAGS = arrayOf(
      ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
      ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_GPS_LATITUDE,
      ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
      ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF
    )

    /**
     * Samples the pixel grid and counts samples whose alpha is below minAlpha. If more than (1 −
     * minRate) of the samples are that transparent, the image is returned unchanged. Otherwise an
     * RGB_565 copy without alpha is returned, so compressToFile picks JPEG. Images without alpha
     * are returned as they are.
     */
    fun removeTransparentBorder(img: Bitmap, sampleMaxNumIn: Int = 1000, minAlpha: Int = 250, minRate: Float = 0.99F): Bitmap {
      if (!img.hasAlpha()) {
        return img
      }
      val size = img.width * img.height
      // Small images, with fewer than 4 × sampleMaxNumIn pixels, aim for a tenth of their pixels
      // instead.
      val sampleMaxNum = if (sampleMaxNumIn * 4 > size) size / 10 else sampleMaxNumIn
      // Dividing by the aspect ratio (always ≥ 1) and taking the square root gives samples per
      // short side. Example: 2000×1000 with 1000 samples gives ratio 500, stepBase 22 and step 45,
      // so 45 × 23 = 1035 samples.
      val ratio = sampleMaxNum / Math.max(img.height * 1.0F / img.width, img.width * 1.0F / img.height)
      val stepBase = ratio.pow(0.5F).roundToInt()
      val step = Math.min(img.height, img.width) / stepBase

      val pixels = IntArray(size)
      // The full ARGB pixel array is also the source for the opaque copy, so it is read only once.
      img.getPixels(pixels, 0, img.width, 0, 0, img.width, img.height)

      var cCount = 0
      var cTotal = 0
      for (i in 0 until img.width step step) {
        for (j in 0 until img.height step step) {
          cTotal ++
          val a = Color.alpha(pixels[j * img.width + i])
          if (a < minAlpha) {
            cCount++
          }
        }
      }
      // With 1035 samples, 11 or more translucent ones (above 1035 × 0.01 ≈ 10.35) keep the
      // original with its alpha.
      if (cCount > cTotal * (1 - minRate)) {
        return img
      }
      return Bitmap.createBitmap(pixels, img.width, img.height, Bitmap.Config.RGB_565)
    }

    /**
     * Writes inImage to fos as PNG if it has alpha, else JPEG. When infoMap is given, it records
     * outWidth, outHeight, quality and the encoded bitmap under "outImg", and ownership of that
     * bitmap passes to the caller. desSize below 5 is raised to 5.
     */
    fun compressBitmap(inImage: Bitmap, desSize: Float, fos: OutputStream, qualityMode: Int = 0, infoMap: MutableMap<String, Any?>? = null) {
      val ctype = if (inImage.hasAlpha()) {
        Bitmap.CompressFormat.PNG
      } else {
        Bitmap.CompressFormat.JPEG
      }
      val cSize = Math.max(desSize, 5F)
      if (qualityMode == 1 || inImage.hasAlpha()) {// keep size
        // Scaling each side by √(cSize/100) makes the pixel area cSize percent: 25 gives 0.5 per
        // side, a quarter of the area. PNG ignores the quality argument.
        val scale = (cSize * 0.01).pow(0.5)
        val scaled = inImage.scaleBitmap(scale.toFloat(), scale.toFloat(), true)
        scaled.compress(ctype, 100, fos)
        infoMap?.also {
          it["outWidth"] = scaled.width
          it["outHeight"] = scaled.height
          it["outImg"] = scaled
          it["quality"] = 100
        }
        // Recycled here only when no map takes ownership of it.
        if (infoMap == null) {
          scaled.recycle()
        }
        return
      }

      var img = inImage
      var cQuality = cSize

      // Mode 2 uses cSize directly as JPEG quality. Otherwise, values under 69 trade area for
      // quality. Example: 40 gives initRatio ≈ 0.4706, each side × 0.686, and quality 69 ×
      // 0.4706^0.3 ≈ 55. A value of 5 gives sides × 0.243, and quality is held at the floor of 35.
      if (cQuality < 69F && qualityMode != 2) {
        val initRatio = cQuality / 85.0F
        val scale = initRatio.pow(0.5F)
        cQuality = max(69.0F * initRatio.pow(0.3F), 35.0F)
        img = inImage.scaleBitmap(scale, scale, false)
      }

      val rawQuality = cQuality.roundToInt()
      // Values above 100, such as a desSize of 150 in mode 2, are clamped and logged instead of
      // reaching compress out of range.
      val quality = rawQuality.coerceIn(1, 100)
      if (rawQuality != quality) {
        Logger.error("invalid quality: $rawQuality, set to $quality")
      }
      img.compress(ctype, quality, fos)
      infoMap?.also {
        it["outWidth"] = img.width
        it["outHeight"] = img.height
        it["outImg"] = img
        it["quality"] = quality
      }

      // Only a scaled copy made here is recycled; the caller's inImage is never touched.
      if (infoMap == null && img != inImage) {
        img.recycle()
      }
    }

    /**
     * Orders maps by descending "density". Each value must already be a Double, which
     * compressBatch ensures before sorting.
     */
    class DensityComparator : Comparator<MutableMap<String, Any?>> {
      override fun compare(a: MutableMap<String, Any?>, b: MutableMap<String, Any?>): Int {
        val d1 = a["density"] as Double
        val d2 = b["density"] as Double
        return d2.compareTo(d1)
      }
    }

    /**
     * Each map needs "path" and may carry "density". Results go back into the same maps: "size",
     * and except in mode 2 "area" and "oldQuality", then "quality", "outImg", "outSize",
     * "outWidth", "outHeight", or "error" when that item fails. Failures are recorded per item and
     * never stop the batch.
     */
    fun compressBatch(ctx: Context, images: List<MutableMap<String, Any?>>, desSize: Int, qualityMode: Int, isKeepExif: Boolean) {
      images.forEach {
        // Normalising to Double, defaulting to 1.0, is needed for DensityComparator and for the
        // Double casts below.
        it["density"] = (it["density"] as Number?)?.toDouble() ?: 1.0
      }
      // sortedWith returns a new list holding the same map objects, so writes through sortedList
      // are visible in images.
      val sortedList = images.sortedWith(DensityComparator())
      sortedList.forEach {
        val imgFile = ((it["path"] as String?) ?: "").replace("file://", "")
        it["path"] = imgFile
        val f = File(imgFile)
        val fileSize = f.length()
        if (fileSize == 0L) {
          Logger.error("image not found: ${f.exists()}, size: $fileSize, $imgFile")
        }
        it["size"] = fileSize
        if (qualityMode != 2) {
          val options = decodeBounds(imgFile)
          // Multiplying through a Long keeps width × height from overflowing Int on very large
          // images.
          val area = options.outWidth * 1L * options.outHeight
          it["area"] = area
          it["oldQuality"] = calcQualityFromBytes(area, fileSize.toInt())
        }
      }
      if (qualityMode != 2) {
        val sumArea = sortedList.sumOf { it["area"] as Long }
        val sumBytes = sortedList.sumOf { it["size"] as Long }
        val oldQuality = calcQualityFromBytes(sumArea, sumBytes.toInt())
        // desSize is a linear percentage, so bytes scale by its square: 50 targets a quarter of
        // sumBytes.
        val targetBytes = sumBytes * (desSize * 0.01F).pow(2)
        val targetArea = calcQuality(targetBytes.roundToInt(), oldQuality)

        // Sum of area divided by density squared; q is the square root of targetArea over that
        // sum, so it works as a linear scale compared against each density.
        val allSquare = sortedList.sumOf { (it["area"] as Long) / (it["density"] as Double).pow(2.0) }
        // allSquare is a rounded sum of Doubles, and q is compared directly with each density.
        val q = (targetArea * 1.0F / allSquare.roundToLong()).pow(0.5F)
        for (item in sortedList) {
          val dd = item["density"] as Double
          // list is sorted by density, descending
          if (dd < q) {
            break
          }
          val oldQuality = item["oldQuality"] as Int
          // Example: oldQuality 80, density 2.0 and q 1.5 give quality 60.0. compressBitmap then
          // scales that image and encodes it near quality 57.
          item["quality"] = (oldQuality * (q / dd)).toFloat()
        }
      }

      // Iterates the caller's original order, not the density order.
      images.forEach {
        try {
          val imgPath = it["path"] as String
          if (imgPath.isBlank()) {
            it["error"] = "`path` is required!"
            // return@forEach skips only this item, leaving its "error" set.
            return@forEach
          }
          if (qualityMode == 2) {
            // In mode 2 every item is re-encoded at desSize, stored as Float to match the cast
            // below.
            it["quality"] = desSize * 1F
          }
          Logger.info("start compress img: $it")
          if (it["quality"] as Float? != null) {
            // Passing the map lets compressBitmap record output dimensions. "outImg" is
            // overwritten with the output file URI after compressToFile recycles the bitmap.
            val f = compressToFile(ctx, imgPath, it["quality"] as Float, qualityMode, it, isKeepExif)// compress image and save file
            it["outImg"] = "file://${f.absolutePath}"
            it["outSize"] = f.length()
          } else {
            // Items with no computed quality report the original file and its decoded bounds as
            // their output.
            it["outImg"] = "file://$imgPath"
            it["outSize"] = it["size"] as Long
            val options = decodeBounds(imgPath)
            it["outWidth"] = options.outWidth
            it["outHeight"] = options.outHeight
          }
        } catch (e: Exception) {
          it["error"] = e.message ?: e.toString()
        }
      }
    }

    /**
     * Scales every image to the integer mean width, keeping each one's aspect ratio, and stacks
     * them top to bottom on white with gap pixels between neighbours. A single image is returned
     * as the same object, without a copy.
     */
    fun stitchVertical(imgs: List<Bitmap>, gap: Int): Bitmap {
      if (imgs.isEmpty()) {
        throw IllegalArgumentException("`imgs` cant be empty")
      }
      if (imgs.size == 1) {
        return imgs[0]
      }
      var width = imgs.sumOf { it.width } / imgs.size
      val hh = imgs.sumOf { it.height * width / it.width }
      var height = hh + (imgs.size - 1) * gap
      val square = width * height
      // Outputs over 5×10⁸ pixels are shrunk uniformly to about that area: 1000×600000 scales by
      // √(5/6) ≈ 0.913 to roughly 913×547722.
      if (square > 500000000) {
        val scale = (5E8F / square).pow(0.5F)
        width = (width * scale).roundToInt()
        height = (height * scale).roundToInt()
      }
      // RGB_565 drops alpha; erasing to white fills the gaps and any rows left by integer
      // rounding.
      val outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
      outBitmap.eraseColor(Color.WHITE)
      val canvas = Canvas(outBitmap)
      var tempHeight = 0
      imgs.forEach {
        val srcRect = Rect(0, 0, it.width, it.height)
        val scaleH = it.height * width / it.width
        // The gap is added only before the second and later images, never above the first.
        if (tempHeight > 0) {
          tempHeight += gap
        }
        val desRect = Rect(0, tempHeight, width, tempHeight + scaleH)
        canvas.drawBitmap(it, srcRect, desRect, null)
        tempHeight += scaleH
      }
      return outBitmap
    }

    /**
     * Times the native call and logs the duration. Catching Throwable also covers Errors such as
     * UnsatisfiedLinkError, so a missing native library or a native failure yields the unmodified
     * input rather than a crash.
     */
    fun walfBinary(img: Bitmap, kWeight: Int = 0, bWeight: Int = 0, bThresh: Float = 0.15F): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.walfBinary(img, kWeight, bWeight, bThresh)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("walfBinary cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: walfBinary native error:$e")
        img
      }
    }

    /**
     * Same timing and fallback pattern as walfBinary; callers cannot tell a failed call from a
     * successful one by the returned bitmap alone.
     */
    fun softBinary(img: Bitmap, bThresh: Int = 27): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.softBinary(img, bThresh)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("softBinary cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: softBinary native error:$e")
        img
      }
    }

    /**
     * Same guarded pattern; on failure the original bitmap is returned.
     */
    fun saveInk(img: Bitmap): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.saveink(img)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("saveink cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: saveink native error:$e")
        img
      }
    }

    /**
     * Same guarded pattern; on failure the original bitmap is returned.
     */
    fun gray(img: Bitmap): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.gray(img)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("gray cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: gray native error:$e")
        img
      }
    }

    /**
     * isDocument is passed through to the native call unchanged; on failure the input comes back.
     */
    fun smartEnhance(img: Bitmap, isDocument: Boolean = false): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.smartEnhance(img, isDocument)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("smartEnhance cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: smart enhance native error:$e")
        img
      }
    }

    /**
     * Same guarded pattern; on failure the original bitmap is returned.
     */
    fun enhanceSharp(img: Bitmap): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.enhanceSharp(img)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("enhanceSharp cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: enhanceSharp native error:$e")
        img
      }
    }

    /**
     * Same guarded pattern; scale and type go to the native call unchanged.
     */
    fun setImgBar(img: Bitmap, scale: Float = 1F, type: Int = 0): Bitmap {
      return try {
        val t = System.nanoTime()
        val r = NativeImgHandler.setImgBar(img, scale, type)
        val ms = TimeUnit.MILLISECONDS.convert(System.nanoTime() - t, TimeUnit.NANOSECONDS)
        Logger.debug("setImgBar cost: $ms ms")
        return r
      } catch (e: Throwable) {
        Logger.error("NativeError: setImgBar native error:$e")
        img
      }
    }

    /**
     * No timing here; failures are also reported through ACRA's sendWithAcra before falling back
     * to the input.
     */
    fun rotate(img: Bitmap, angle: Int): Bitmap {
      return try {
        NativeImgHandler.rotate(img, angle)
      } catch (e: Throwable) {
        Logger.error("NativeError: rotate error:$e")
        e.sendWithAcra()
        img
      }
    }

    fun resize(img: Bitmap, width: Int, height: Int, cut: Boolean): Bitmap = try {
      // Mode 1 or 2 is chosen only when the image is smaller than the target in both dimensions,
      // with cut choosing 1. Example: 800×600 to 1024×768 without cut gives 2, while 1200×600 to
      // the same target gives 3.
      val mode = if (img.width < width && img.height < height) {
        if (cut) 1 else 2
      } else {
        3
      }
      NativeImgHandler.resize(img, width, height, mode)
    } catch (e: Throwable) {
      Logger.error("NativeError: resize error:$e")
      e.sendWithAcra()
      img;
    }

    /**
     * Appends mark below img, scaled to img's width, and writes centred text over the band.
     * Example: a 1000-wide image and a 500×100 mark add a 200-pixel band, with text at 35 px.
     */
    fun appendMarkBelow(img: Bitmap, mark: Bitmap, text: String, maxHeightRatio: Float): Bitmap {
      val h = (img.width * 1.0F / mark.width * mark.height).roundToInt()
      val wh = img.height + h
      val dst = Bitmap.createBitmap(img.width, wh, img.config)
      val canvas = Canvas(dst)
      val rectSrc = Rect(0, 0, img.width, img.height)
      canvas.drawBitmap(img, rectSrc, rectSrc, null)
      // mark
      val rectMark = Rect(0, 0, mark.width, mark.height)
      val rectDst = Rect(0, img.height, img.width, wh)
      canvas.drawBitmap(mark, rectMark, rectDst, null)

      // text
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
      paint.color = Color.rgb(40, 40, 40);
      paint.textSize = img.width * 0.035F
      val rectTxt = Rect()
      paint.getTextBounds(text, 0, text.length, rectTxt)
      // Centres the text vertically within the upper (1 − maxHeightRatio) of the band. drawText
      // takes a baseline, hence the added text height below.
      val top = img.height + (h * (1 - maxHeightRatio) - rectTxt.height()) * 0.5F
      val x = (img.width - rectTxt.width()) * 0.5F
      canvas.drawText(text, x, top + rectTxt.height(), paint)
      return dst;
    }

    /**
     * Builds semi-transparent black text with a light shadow sized at 20% of textSize. Single mode
     * places it at one of five fractional positions, 5% in from the edges for corners. Tile and
     * Hidden modes set no position. The result is returned and also passed to onSuccess, except in
     * Hidden mode.
     */
    fun addWatermark(ctx: Context, img: Bitmap,
                     text: String,
                     textSize: Float,
                     wmMode: WmMode,
                     wmPosition: WMPos,
                     onSuccess: ResultCallback<Bitmap>?): Bitmap? {
      val textElem = WatermarkText(text)
              .setTextSize(textSize.toDouble())
              .setTextAlpha(120)
              .setTextColor(Color.BLACK)
              .setTextShadow(textSize * 0.2F, 0F, 0F, 0xBBFFFFFF.toInt())
      if (wmMode == WmMode.Single) {
        when (wmPosition) {
          WMPos.Center -> {
            textElem.setPosition(WatermarkPosition(0.5, 0.5))
            textElem.setOrigin(WatermarkPosition(0.5, 0.5))
          }
          WMPos.BtmLeft -> {
            textElem.setPosition(WatermarkPosition(0.05, 0.95))
            textElem.setOrigin(WatermarkPosition(0.0, 1.0))
          }
          WMPos.BtmRight -> {
            textElem.setPosition(WatermarkPosition(0.95, 0.95))
            textElem.setOrigin(WatermarkPosition(1.0, 1.0))
          }
          WMPos.TopRight -> {
            textElem.setPosition(WatermarkPosition(0.95, 0.05))
            textElem.setOrigin(WatermarkPosition(1.0, 0.0))
          }
          WMPos.TopLeft -> {
            textElem.setPosition(WatermarkPosition(0.05, 0.05))
            textElem.setOrigin(WatermarkPosition(0.0, 0.0))
          }
        }
      }
      val builder = WatermarkBuilder.create(ctx, img, false).loadWatermarkText(textElem)
      if (wmMode == WmMode.Hidden) {
        // The invisible watermark is delivered only through BitmapCallback, so null is returned
        // and the caller must wait for the callback.
        builder.setInvisibleWMListener(true, BitmapCallback(onSuccess))
        return null
      }
      if (wmMode == WmMode.Tile) {
        textElem.getPosition().setRotation(-30.0)
        builder.setTileMode(true)
      }
      onSuccess?.onResult(builder.getWatermark().getOutputImage())
      return builder.getWatermark().getOutputImage()
    }

    /**
     * Adapts the watermark library's listener to ResultCallback; failures arrive as the
     * two-argument onResult with a null result and the message.
     */
    class BitmapCallback(private val callback: ResultCallback<Bitmap>?) : BuildFinishListener<Bitmap> {
      override fun onSuccess(data: Bitmap) {
        callback?.onResult(data)
      }

      override fun onFailure(errMsg: String?) {
        callback?.onResult(null, errMsg)
      }
    }

    /**
     * Draws onto img itself, so img must be mutable for Canvas. Items are drawn in list order, so
     * later items cover earlier ones. Each source is stretched to its item's width × height. A
     * path that fails to decode leaves bitmap null, and the !! below throws.
     */
    fun drawItems(img: Bitmap, items: List<DrawItem>): Bitmap {
      val canvas = Canvas(img)
      for (item in items) {
        if (item.bitmap == null) {
          item.bitmap = BitmapFactory.decodeFile(item.imgPath.replace("file://", ""))
        }
        val src = item.bitmap!!
        val rectSrc = Rect(0, 0, src.width, src.height)
        val rectDst = Rect(item.x, item.y, item.x + item.width, item.y + item.height)
        canvas.drawBitmap(src, rectSrc, rectDst, null)
      }

      return img
    }

    fun cropQuad(img: Bitmap, corners: List<Point>): Bitmap {
      // Corners are flattened to x0, y0, x1, y1 and so on, the layout the native call receives.
      val points = FloatArray(corners.size * 2)
      for (i in corners.indices) {
        val p = corners[i]
        points[i * 2] = p.x.toFloat()
        points[i * 2 + 1] = p.y.toFloat()
      }
      return try {
        NativeImgHandler.transformQuadrilateral(img, points, 255)
      } catch (e: Throwable) {
        Logger.error("NativeError: quadCrop error:$e")
        e.sendWithAcra()
        img
      }
    }

    /**
     * Detection is asynchronous; the result or error arrives only through onSuccess.
     */
    fun detectWatermark(img: Bitmap, isLSB: Boolean, onSuccess: ResultCallback<String>) {
      WatermarkDetector.create(img, isLSB).detect(WatermarkDetectCallback(onSuccess));
    }

    class WatermarkDetectCallback(private val callback: ResultCallback<String>) : DetectFinishListener {
      override fun onSuccess(returnValue: DetectionReturnValue?) {
        // A null return value is passed on as a null string, not as a failure.
        callback.onResult(returnValue?.getWatermarkString())
      }

      override fun onFailure(errMsg: String?) {
        callback.onResult(null, errMsg ?: "detect fail")
      }
    }

    /**
     * Rejects empty text and non-positive sizes, then encodes with UTF-8, the given margin and any
     * correction hint. Set modules become the black ARGB value and clear ones white.
     */
    @Throws(WriterException::class)
    fun createQrCode(text: String, width: Int, height: Int, correction: String?, margin: Int, black: Int, white: Int): Bitmap {
      if (text.isEmpty()) {
        throw IllegalArgumentException("`text` is required")
      }
      if (width <= 0 || height <= 0) {
        throw IllegalArgumentException("`width` or `height` is invalid")
      }
      val hints = HashMap<EncodeHintType, Any>()
      if (!correction.isNullOrEmpty()) {
        hints[EncodeHintType.ERROR_CORRECTION] = correction //设置二维码容错率
      }
      hints[EncodeHintType.MARGIN] = margin //设置二维码边框
      hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
      val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
      // Pixels are sized from the returned matrix, not from width and height, so any difference in
      // the encoder's output size is handled.
      val pixels = IntArray(matrix.width * matrix.height)
      for (y in 0 until matrix.height) {
        val row = matrix.getRow(y, null)
        val offset = y * matrix.width
        for (x in 0 until row.size) {
          pixels[offset + x] = if (row[x]) {
            black
          } else {
            white
          }
        }
      }
      val bitmap: Bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
      bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
      return bitmap
    }
  }

}
