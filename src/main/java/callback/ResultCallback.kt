/*
 * err defaults to null, so a Kotlin caller can report success with just the data.
 */
package callback

/**
 * Result of an asynchronous job: the data, or null with the error message.
 */
interface ResultCallback<T> {
    fun onResult(data: T?, err: String? = null)
}
