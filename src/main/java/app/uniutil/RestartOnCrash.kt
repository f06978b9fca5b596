/*
 * Installed as an uncaught-exception handler that holds the activity it relaunches from. It logs,
 * reports, relaunches and kills, in that order. The report has to go out before killProcess, since
 * nothing in the process runs after it.
 */
package app.uniutil

import android.app.Activity
import android.content.Intent
import android.os.Process
import logging.Logger
import org.acra.ACRA
import kotlin.system.exitProcess

/**
 * Default handler for uncaught exceptions: it takes ACRA's place, so it hands the crash to ACRA's
 * report first, then starts the app's launch screen again and ends the crashed process.
 */
class RestartOnCrash(private val activity: Activity) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        Logger.error(e, "uncaught exception in ${thread.name}")
        try {
            ACRA.errorReporter.handleSilentException(e)
        } catch (ex: Throwable) {
            Logger.error(ex, "report crash fail")
        }
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (intent != null) {
            // CLEAR_TASK drops the crashed task's activities so the launch screen starts in a
            // fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
        }
        activity.finish()
        Process.killProcess(Process.myPid())
        // Reached only if killProcess has not yet ended the process; exits with status 10.
        exitProcess(10)
    }
}
