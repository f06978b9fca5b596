// Stand-in for the text-watermark library's build callback (minified name l3.a).
package l3

interface a<T> {
    fun onSuccess(data: T)
    fun onFailure(errMsg: String?)
}
