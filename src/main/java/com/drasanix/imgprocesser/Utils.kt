/*
 * Bitmap helpers: one scales a bitmap down so its longer side fits a limit, keeping the aspect
 * ratio, and the other writes a bitmap to a file as JPEG.
 */
package com.drasanix.imgprocesser

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlin.math.round as rint

object Utils {
    val TAG = Utils::class.java.simpleName

    fun getResizedBitmap(bm: Bitmap, maxSize: Int): Bitmap {
        val width: Int = bm.width
        val height: Int = bm.height

        // For 4000x3000 with maxSize 1200, the ratio is 0.3, giving 1200x900. A bitmap already
        // within the limit is returned as is, not copied.
        val ratioMax: Float = maxSize.toFloat() / Math.max(width, height)
        if (ratioMax >= 1f) return bm

        val finalWidth = rint(width * ratioMax).toInt()
        val finalHeight = rint(height * ratioMax).toInt()
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false)
    }

    /**
     * The use block closes the stream even if compress throws, and the absolute path is returned.
     */
    fun Bitmap.toFile(file: File, quality: Int): String {
        FileOutputStream(file).use { out ->
            compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        return file.absolutePath
    }
}
