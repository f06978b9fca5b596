// Stand-in for the text-watermark library's detection callback (minified name l3.b).
package l3

interface b {
    /** Called with what the detector found. */
    fun a(data: m3.a?)
    fun onFailure(errMsg: String?)
}
