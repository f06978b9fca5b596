package uniutil

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import java.io.File

/**
 * An okdownload listener that keeps the bytes written and the total, hands on each progress
 * step (progress as a fraction from 0 to 1, 0 while the total is unknown) and the end with the
 * downloaded file.
 */
abstract class DownloadProgressListener : DownloadListener1() {
    private var written = 0L
    private var total = 0L

    abstract fun onTaskEnd(task: DownloadTask, file: File?, cause: EndCause, exception: Exception?)

    abstract fun onProgress(currentOffset: Long, totalLength: Long, progress: Double)

    fun currentProgress(): Double = if (total > 0) written.toDouble() / total else 0.0

    fun bytesWritten(): Long = written

    fun bytesTotal(): Long = total

    override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {}

    override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}

    override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
        written = currentOffset
        total = totalLength
    }

    override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
        written = currentOffset
        total = totalLength
        onProgress(currentOffset, totalLength, currentProgress())
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model) {
        onTaskEnd(task, task.file, cause, realCause)
    }
}
