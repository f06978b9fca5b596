package app.uniutil

/**
 * Progress of a job over several items: scanned of total are done; error is set on failure.
 */
data class ShareResult(val scanned: Long, val total: Long, val error: String? = null)
