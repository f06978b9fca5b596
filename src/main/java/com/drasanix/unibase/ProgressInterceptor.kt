/*
 * Network interceptor that swaps each response body for a ProgressResponseBody, so reading the
 * body reports progress to the callback; other response parts are kept.
 */
package com.drasanix.unibase

import base.http.progress.ProgressCallback
import base.http.progress.ProgressResponseBody
import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor(private val listener: ProgressCallback<IOStatus>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return response.newBuilder()
            .body(ProgressResponseBody(response.body!!, listener))
            .build()
    }
}
