/*
 * Calls module methods named by system properties. After Device.setUp it picks an activity or the
 * application as the context, builds a Host on it and binds one module. Each method gets the same
 * JSON and its outputs are printed. A screen started for a result can then be run and tapped, with
 * its result passed to the module's onActivityResult, and the activities the call started are
 * listed. Starts for a result are checked only when the context is an activity.
 */
package host

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.drasanix.zhizidoc.MainPandora
import io.dcloud.feature.uniapp.common.UniModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host command (README): calls one module method as the uni-app host would and prints every
 * callback payload and global event. Not a test: surefire runs it only when named with -Dtest.
 *   -Dhost.module=<class> -Dhost.method=<name> [-Dhost.args=<json>|@file] [-Dhost.activity=true]
 *   [-Dhost.quiet=<ms>] (how long a call waits for more events, default 300)
 *   [-Dhost.canInstall=true] (the package manager lets the app request installs); host.method
 *   may list several, comma-separated, called host.pause ms apart; [-Dhost.clicks=<view id or
 *   text>,...] runs the screen started for a result; [-Dstorage.root=<folder>] (see Device)
 */
@RunWith(RobolectricTestRunner::class)
class HostCommand {
    /**
     * Nothing here asserts; the runner only supplies the Android environment.
     */
    @Test
    fun run() {
        Device.setUp()
        // An activity context lets a module start screens for a result, and setup takes that
        // activity to resumed before the Host is built.
        val context = if (System.getProperty("host.activity") == "true") {
            Robolectric.buildActivity(MainPandora::class.java).setup().get()
        } else {
            RuntimeEnvironment.getApplication()
        }
        // Host's construction creates the manifest's providers, so it comes before the module is
        // bound.
        val host = Host(context)
        // This is set before any method is called, so every call sees the permission.
        if (System.getProperty("host.canInstall") == "true") shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(System.getProperty("host.module")) as Class<UniModule>
        val module = host.module(type)
        val args = Host.readArgs(System.getProperty("host.args"))
        // several methods, comma-separated, are called in turn on one module with the same JSON
        // (e.g. a job, then getTaskStatus for its token), host.pause ms apart
        val methods = System.getProperty("host.method").split(",")
        for ((i, method) in methods.withIndex()) {
            // There is no pause before the first method, and host.pause defaults to 0.
            if (i > 0) Thread.sleep(System.getProperty("host.pause", "0").toLong())
            if (methods.size > 1) println("$method:")
            // Each call waits for its own outputs before the next method starts, so the methods
            // run strictly in turn.
            val outputs = host.call(module, method, args, quietMs = System.getProperty("host.quiet", "300").toLong())
            outputs.forEach { println(it) }
            // a screen the call started for a result runs as on a device, tapped as -Dhost.clicks
            // says (view ids or texts, see Device); the host hands its result to the module once
            // it has finished, else its texts are printed
            if (context is Activity && System.getProperty("host.clicks") != null) {
                // Taking the start off the queue means a later method doesn't see the same start
                // again.
                val started = shadowOf(context).nextStartedActivityForResult
                if (started != null) {
                    println("started for result: " + started.intent.toUri(0))
                    // The screen is started from the recorded intent, so it gets the extras the
                    // module put there.
                    val screen = Device.start(started.intent)
                    System.getProperty("host.clicks").split(",").filter { it.isNotBlank() }.forEach {
                        println("click $it" + if (!Device.tap(screen, it)) ": no such view" else "")
                    }
                    // For a screen that finished after the taps, the host itself calls the
                    // module's onActivityResult with the recorded request code and the screen's
                    // result code and data.
                    if (screen.isFinishing) {
                        // Noting the size first means only the outputs of the result handling are
                        // printed.
                        val first = host.outputs.size
                        module.onActivityResult(started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
                        host.outputs.drop(first).forEach { println(it) }
                    } else {
                        println("screen: " + Device.texts(screen.window.decorView).joinToString(" | "))
                    }
                }
            }
            // the activities the call started, as the app's own screens would see them
            while (true) {
                // This drains the application's queue of started activities until it is empty,
                // printing each one once with its flags in hex.
                val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
                println("started: " + started.toUri(0) + " flags=0x" + Integer.toHexString(started.flags))
            }
        }
    }
}
