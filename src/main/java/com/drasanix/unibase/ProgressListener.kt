/*
 * Pushes each progress status into the download channel, building an Error from errMsg when no
 * status is given; a failed send is only logged.
 */
package com.drasanix.unibase

import base.http.progress.ProgressCallback
import java.io.IOException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import logging.Logger

class ProgressListener(private val channel: ProducerScope<IOStatus>) : ProgressCallback<IOStatus> {
    override fun onProgress(status: IOStatus?, errMsg: String?) {
        // a missing status means the download failed
        val s = if (status == null) {
            val e = IOException(errMsg ?: "download fail")
            IOStatus.Error(e)
        } else status

        // trySendBlocking blocks the reading thread while the channel is full, so updates wait
        // rather than drop.
        val result = channel.trySendBlocking(s)
        result.onFailure {
            it?.let {
                Logger.error("update download progress error: $it")
            }
        }
    }
}
