/*
 * Downloads url into outFile and reports through the producer channel: a network interceptor
 * routes body progress to ProgressListener, then a Done with the file length or an Error is sent
 * and the channel closed.
 */
package com.drasanix.unibase

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun ProducerScope<IOStatus>.downloadAsyncProducer(url: String, outFile: File) {
    val request = Request.Builder().url(url).build()
    val listener = ProgressListener(this)
    val client = OkHttpClient.Builder()
        .addNetworkInterceptor(ProgressInterceptor(listener))
        .build()
    // execute() blocks, so the call runs on the IO dispatcher while this coroutine waits below.
    launch(Dispatchers.IO) {
        client.newCall(request).execute()
            .use { response ->
                if (!response.isSuccessful)
                    send(IOStatus.Error(IOException("Fail: $response")))
                else {
                    try {
                        AdrUtils.copyToFile(response.body!!.byteStream(), outFile, true)
                        send(IOStatus.Done(outFile.length()))
                    } catch (e: Throwable) {
                        Logger.error("save response Error: $e")
                        send(IOStatus.Error(e))
                    }
                }
                close() // 提示producer已完成
            }
    }

    // Suspends until the launched job closes the channel or the collector cancels.
    awaitClose {
        Logger.debug("download finish : awaitClose")
    }
}
