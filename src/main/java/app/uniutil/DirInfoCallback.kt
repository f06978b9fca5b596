/*
 * Single-method interface, so Kotlin callers can pass a lambda for it.
 */
package app.uniutil

/**
 * Receives the running totals of a directory walk, once for each directory walked.
 */
fun interface DirInfoCallback<T> {
    fun onUpdate(info: T)
}
