package host

import org.robolectric.RuntimeEnvironment
import com.drasanix.zhizidoc.MainPandora
import io.dcloud.feature.uniapp.common.UniModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The host command (README): calls one module method as the uni-app host would and prints every
 * callback payload and global event. Not a test: surefire runs it only when named with -Dtest.
 *   -Dhost.module=<class> -Dhost.method=<name> [-Dhost.args=<json>|@file] [-Dhost.activity=true]
 *   [-Dhost.timeout=<ms>]
 */
@RunWith(RobolectricTestRunner::class)
class HostCommand {
    @Test
    fun run() {
        val context = if (System.getProperty("host.activity") == "true") {
            Robolectric.buildActivity(MainPandora::class.java).setup().get()
        } else {
            RuntimeEnvironment.getApplication()
        }
        val host = Host(context)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(System.getProperty("host.module")) as Class<UniModule>
        val outputs = host.call(host.module(type), System.getProperty("host.method"),
            Host.readArgs(System.getProperty("host.args")), System.getProperty("host.timeout", "30000").toLong())
        outputs.forEach { println(it) }
    }
}
