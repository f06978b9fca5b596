/*
 * Sealed, so a when over a status can cover Progress, Done and Error with no else branch.
 */
package com.drasanix.unibase

/**
 * State of a download: bytes read so far of the total (-1 when unknown), done with the file's
 * size, or failed.
 */
sealed class IOStatus {
    data class Progress(val bytesRead: Long, val contentLength: Long) : IOStatus()
    data class Done(val size: Long) : IOStatus()
    data class Error(val error: Throwable) : IOStatus()
}
