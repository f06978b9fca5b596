/*
 * Checks rules of the older host's provider modules through host.AdHost.runModule, which calls one
 * module method with JSON options and returns the event lines. CSJ custom feeds answer with
 * entries, or fail when zero are asked for. CSJ draw ads and the CSJ and Baidu splashes play
 * through, and the HW module reports that it has no splash. An empty Baidu reward id fails the
 * load.
 */
package io.dcloud.feature.ad

import android.app.Activity
import host.AdHost
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdModuleRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun run(module: String, method: String, opts: String) =
        AdHost(activity, JSONObject(opts)).runModule("io.dcloud.feature.ad.$module", method)

    @Test
    fun csjCustomFeedAnswersEntriesAndAnEmptyResultFails() {
        val ok = run("csj.ADCsjModule", "getADs", """{"id":"7001","type":"custom","count":2}""")
        assertTrue(ok.toString(), ok.any { it.startsWith("success csj [") && it.contains("\"title\":\"CSJ feed 7001 #1\"") })
        // Asking for zero ads must give the failure with -40007 rather than an empty success.
        val empty = run("csj.ADCsjModule", "getADs", """{"id":"7001","type":"custom","count":0}""")
        assertTrue(empty.toString(), empty.any { it.startsWith("fail csj") && it.contains("-40007") })
    }

    @Test
    fun csjDrawAdsAndSplashes() {
        val draw = run("csj.ADCsjModule", "getDrawAds", """{"id":"7001","count":2}""")
        assertTrue(draw.toString(), draw.any { it.startsWith("success csj 2 ") && it.contains("tid=104") })
        for (module in listOf("csj.ADCsjModule", "bd.ADBDModule")) {
            val splash = run(module, "splash", """{"id":"7001","click":true}""")
            // Lines starting with sdk: are dropped, so only the splash callbacks are compared, and
            // exactly in this order.
            assertTrue(splash.toString(), splash.filterNot { it.startsWith("sdk:") } == listOf("onShow", "onClick", "onClose"))
        }
        assertTrue(run("hw.AdHwModule", "splash", "{}").contains("no splash"))
    }

    @Test
    fun emptyAdIdsFailTheRewardLoad() {
        val events = run("bd.ADBDModule", "reward", """{"id":""}""")
        // The load error must end in false; the early-show error in AdModulesTest ends in true.
        assertTrue(events.toString(), events.any { it.startsWith("error -9999") && it.endsWith("false") })
        assertTrue(events.toString(), events.any { it.startsWith("result ") && it.contains("\"ret\":-1") })
    }
}
