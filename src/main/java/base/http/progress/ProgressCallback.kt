/*
 * Generic transfer callback; ProgressResponseBody calls it with IOStatus.Progress after each read.
 */
package base.http.progress

/**
 * Receives the state of a transfer, or null with the error message.
 */
interface ProgressCallback<T> {
    fun onProgress(status: T?, errMsg: String?)
}
