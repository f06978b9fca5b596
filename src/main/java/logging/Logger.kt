/*
 * Each method forwards its message and arguments, plus the throwable for the second error, to the
 * matching Timber level. @JvmStatic lets Java call Logger.debug(...) directly instead of through
 * Logger.INSTANCE.
 */
package logging

import timber.log.Timber

/**
 * The app's logger, on Timber. Every area logs through it; a "%s" in the message is formatted
 * only when arguments are given.
 */
object Logger {
    @JvmStatic
    fun debug(msg: String, vararg args: Any?) = Timber.d(msg, *args)

    @JvmStatic
    fun info(msg: String, vararg args: Any?) = Timber.i(msg, *args)

    @JvmStatic
    fun warn(msg: String, vararg args: Any?) = Timber.w(msg, *args)

    @JvmStatic
    fun error(msg: String, vararg args: Any?) = Timber.e(msg, *args)

    @JvmStatic
    fun error(t: Throwable?, msg: String, vararg args: Any?) = Timber.e(t, msg, *args)
}
