/*
 * One image-to-PDF request as fastjson maps it from JS: mutable fields with defaults, so absent
 * keys keep them. convertAbsPath must run before the images load, because loadImgBounds and
 * loadBitmap decode imgPath as a plain file path. bitmap is excluded from JSON in both directions,
 * so a decoded image never enters or leaves a payload.
 */
package com.drasanix.docedit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.uniutil.UniUtils
import com.alibaba.fastjson.annotation.JSONField
import io.dcloud.feature.uniapp.UniSDKInstance
import java.io.File
import java.io.FileNotFoundException

/**
 * What img2pdf and drawImg get from JS: the images, the pages they are laid on (filled in by the
 * layouter when missing), the JPEG quality and the PDF settings. Sizes are in PDF points.
 */
class Img2PDFRequest {
    var pages: ArrayList<Page> = ArrayList()
    var images: ArrayList<ImageItem> = ArrayList()
    var quality: Int = 85
    var pdfSetting: PdfSetting = PdfSetting()
    var outFileName: String? = null

    /** Makes each image path a plain absolute path: no file:// prefix, relative to the app's work folder. */
    fun convertAbsPath(instance: UniSDKInstance) {
        for (img in images) {
            val path = img.imgPath.removePrefix("file://")
            // Relative paths resolve against the documents work folder (isCache false), which
            // resolveWorkDir creates if missing. Example: "img/a.png" becomes "<docs
            // dir>/img/a.png"; absolute paths stay as they are.
            img.imgPath = if (File(path).isAbsolute) path else File(UniUtils.resolveWorkDir(instance, false), path).path
        }
    }

    /** One page: the content box (width, height) inside the margins; offTop is the height taken so far. */
    class Page {
        var index: Int = 0
        var width: Float = 0f
        var height: Float = 0f
        var marginTop: Float = 0f
        var marginRight: Float = 0f
        var marginBtm: Float = 0f
        var marginLeft: Float = 0f
        var offTop: Float = 0f
    }

    /** One image: its file, the size asked for (0 is auto), and where the layout put it. */
    class ImageItem {
        var imgPath: String = ""
        var quality: Int = 0
        /**
         * Starts at -1, which is no valid page index.
         */
        var pageIdx: Int = -1
        var width: Float = 0f
        var height: Float = 0f
        var posX: Float = 0f
        var posY: Float = 0f
        /**
         * Pixel size, filled by loadImgBounds or loadBitmap; kept apart from width and height,
         * which are in points.
         */
        var imgWidth: Int = 0
        var imgHeight: Int = 0

        @field:JSONField(serialize = false, deserialize = false)
        @get:JSONField(serialize = false, deserialize = false)
        var bitmap: Bitmap? = null

        /** Reads the pixel size only, without decoding the image. */
        @Throws(FileNotFoundException::class)
        fun loadImgBounds() {
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            // With inJustDecodeBounds, decodeFile returns null and only fills outWidth and
            // outHeight. They stay -1 for a missing file or one that is not an image, hence the
            // check below.
            BitmapFactory.decodeFile(imgPath, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) throw FileNotFoundException(imgPath)
            imgWidth = opts.outWidth
            imgHeight = opts.outHeight
        }

        @Throws(FileNotFoundException::class)
        fun loadBitmap() {
            // decodeFile returns null for a missing or undecodable file, reported the same way as
            // in loadImgBounds. The decoded bitmap stays referenced until bitmap is cleared.
            val bm = BitmapFactory.decodeFile(imgPath) ?: throw FileNotFoundException(imgPath)
            bitmap = bm
            imgWidth = bm.width
            imgHeight = bm.height
        }
    }
}
