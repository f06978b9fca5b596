/*
 * Subclasses implement onProgress and onTaskEnd. connected and progress record the latest written
 * and total values, and progress then hands them on. taskEnd settles the written count before it
 * reports the end. The getters read that same state, so they give the last known values inside the
 * callbacks and after the task has ended.
 */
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
 * downloaded file. The bytes written are read from the task's breakpoint info: the listener's model
 * takes its start from that info only when its callback runs on the main thread, and counts the
 * bytes fetched before that moment twice.
 */
abstract class DownloadProgressListener : DownloadListener1() {
    private var written = 0L
    private var total = 0L

    abstract fun onTaskEnd(task: DownloadTask, file: File?, cause: EndCause, exception: Exception?)

    abstract fun onProgress(currentOffset: Long, totalLength: Long, progress: Double)

    /**
     * With 25 of 100 bytes written this gives 0.25; a total of 0 or less gives 0.0.
     */
    fun currentProgress(): Double = if (total > 0) written.toDouble() / total else 0.0

    fun bytesWritten(): Long = written

    fun bytesTotal(): Long = total

    override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {}

    override fun retry(task: DownloadTask, cause: ResumeFailedCause) {}

    override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
        // When the task has no breakpoint info, the offset that the callback passes is used
        // instead.
        written = task.info?.totalOffset ?: currentOffset
        total = totalLength
    }

    override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
        written = task.info?.totalOffset ?: currentOffset
        total = totalLength
        onProgress(written, totalLength, currentProgress())
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model) {
        // At the end the total is left as last seen, and written keeps its last value when there
        // is no info.
        written = task.info?.totalOffset ?: written
        onTaskEnd(task, task.file, cause, realCause)
    }
}
