/*
 * Builds a set-up plain Activity, reads options from ad.args through Host.readArgs, with an empty
 * JSON object when nothing is given, and hands them to AdHost. With no ad.method it drives
 * ad.class as an adapter; otherwise it calls that method of the ad.class module, then prints every
 * event line recorded.
 */
package host

import android.app.Activity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The ad host command (README): drives one ad adapter (newer host) or calls one method of an ad
 * module (older host) in a running activity, and prints each listener call. Not a test: surefire
 * runs it only when named with -Dtest.
 *   -Dad.class=<class> [-Dad.method=<module method>] [-Dad.args=<json>|@file]
 */
@RunWith(RobolectricTestRunner::class)
class AdCommand {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val opts = JSONObject(Host.readArgs(System.getProperty("ad.args")) ?: "{}")
        val host = AdHost(activity, opts)
        val method = System.getProperty("ad.method", "")
        val events = if (method.isEmpty()) host.runAdapter(System.getProperty("ad.class"))
        else host.runModule(System.getProperty("ad.class"), method)
        events.forEach { println(it) }
    }
}
