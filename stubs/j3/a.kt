// Stand-in for the text-watermark library's result (minified name j3.a): the marked image.
package j3

import android.graphics.Bitmap

class a(private val output: Bitmap) {
    /** The output image. */
    fun g(): Bitmap = output
}
