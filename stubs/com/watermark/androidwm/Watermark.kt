// Stand-in for AndroidWM's com.watermark.androidwm.Watermark (the library, com.huangyz0918:androidwm,
// is not served by any registry reached here): the marked image.
package com.watermark.androidwm

import android.graphics.Bitmap

class Watermark(private val outputImage: Bitmap) {
    /** The output image. */
    fun getOutputImage(): Bitmap = outputImage
}
