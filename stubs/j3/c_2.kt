// Stand-in for the text-watermark library's detector (minified name j3.c_2): reads back the
// invisible mark HiddenMark wrote.
package j3

import android.graphics.Bitmap

class c_2 private constructor(private val image: Bitmap) {
    companion object {
        /** Detector for image; isLSB is accepted, the invisible mark is the only kind read. */
        @JvmStatic
        fun a(image: Bitmap, isLSB: Boolean): c_2 = c_2(image)
    }

    /** Detects; the callback gets the text or a failure. */
    fun b(callback: l3.b) {
        val text = try {
            HiddenMark.read(image)
        } catch (e: Exception) {
            callback.onFailure(e.message ?: e.toString())
            return
        }
        if (text == null) callback.onFailure("no hidden watermark found") else callback.a(m3.a(text))
    }
}
