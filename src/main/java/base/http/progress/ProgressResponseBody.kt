/*
 * Wraps an OkHttp ResponseBody so that reading it also reports progress. The forwarding source is
 * built lazily, only once, so every call to source() shares one counter. After each read that
 * returns bytes, the running total goes to the callback.
 */
package base.http.progress

import com.drasanix.unibase.IOStatus
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * A response body that reports the bytes read so far to the callback while it is read.
 */
class ProgressResponseBody(private val body: ResponseBody, private val callback: ProgressCallback<IOStatus>) : ResponseBody() {
    private val source: BufferedSource by lazy {
        object : ForwardingSource(body.source()) {
            var read = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val n = super.read(sink, byteCount)
                // End of stream (-1) and empty reads are neither added nor reported.
                if (n > 0) {
                    read += n
                    // contentLength is -1 when the server sent no length. The callback runs on
                    // whichever thread reads the body.
                    callback.onProgress(IOStatus.Progress(read, body.contentLength()), null)
                }
                return n
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}
