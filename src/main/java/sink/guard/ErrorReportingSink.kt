package sink.guard

import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import java.io.IOException

/**
 * A [ForwardingSink] that reports the first [IOException] thrown by its delegate to
 * [onException]. After that failure, further calls are ignored and written bytes are skipped.
 */
open class ErrorReportingSink(
  delegate: Sink,
  val onException: (IOException) -> Unit
) : ForwardingSink(delegate) {
  /**
   * Set on the first failure and never cleared, so every later call returns early.
   */
  var failed = false

  override fun close() {
    if (failed) return
    try {
      super.close()
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }

  override fun flush() {
    if (failed) return
    try {
      super.flush()
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }

  override fun write(source: Buffer, byteCount: Long) {
    if (failed) {
      // Consumes the bytes so the caller's buffer still drains as if written.
      source.skip(byteCount)
      return
    }
    try {
      super.write(source, byteCount)
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }
}
