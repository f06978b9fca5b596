// Stand-in for the text-watermark library's detection result (minified name m3.a).
package m3

class a(private val text: String?) {
    /** The watermark text read back. */
    fun b(): String? = text
}
