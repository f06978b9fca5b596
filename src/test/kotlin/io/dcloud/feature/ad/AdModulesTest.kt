/*
 * Runs the same checks on each older-host provider module (Baidu, CSJ, HW), given as a short
 * provider name and a module class name, through host.AdHost.runModule. The cases cover getADs,
 * the flow view (render, click, dislike, commit), the reward-type formats, showing before the load
 * ends, and rendering a flow view twice. Every expectation is an exact line, a prefix or a
 * substring of the returned events, so extra lines never fail a case.
 */
package io.dcloud.feature.ad

import android.app.Activity
import host.AdHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric

/** The provider modules of the older ad host, called as the host calls them (host.AdHost). */
@RunWith(ParameterizedRobolectricTestRunner::class)
class AdModulesTest(private val provider: String, private val module: String) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun params() = listOf(
            arrayOf<Any>("bd", "io.dcloud.feature.ad.bd.ADBDModule"),
            arrayOf<Any>("csj", "io.dcloud.feature.ad.csj.ADCsjModule"),
            arrayOf<Any>("hw", "io.dcloud.feature.ad.hw.AdHwModule"),
        )
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun run(method: String, opts: String) = AdHost(activity, JSONObject(opts)).runModule(module, method)

    @Test
    fun getADsAnswersEntriesOrTheFailure() {
        val ok = run("getADs", """{"id":"7001","dcloudId":"d1","options":{"ext":"x9"}}""")
        val success = ok.single { it.startsWith("success $provider [") }
        // Each entry in the success array must name its provider and carry an __id key.
        assertTrue(success, success.contains("\"provider\":\"$provider\"") && success.contains("__id"))
        val failed = run("getADs", """{"id":""}""")
        assertTrue(failed.toString(), failed.any { it.startsWith("fail $provider") })
    }

    @Test
    fun flowViewRendersItsEntryAndReportsClickAndDislike() {
        val events = run("flow", """{"id":"7001","dcloudId":"d1","click":true,"dislike":true,"options":{"ext":"x9"}}""")
        // The first rendering line is split on spaces: its second field must be 0 and the next two
        // positive integers.
        val rendering = events.first { it.startsWith("rendering") }.split(" ")
        assertEquals(events.toString(), "0", rendering[1])
        assertTrue(rendering[2].toInt() > 0 && rendering[3].toInt() > 0)
        assertTrue(events.toString(), "clicked" in events && events.any { it.startsWith("dislike") })
        assertTrue(events.toString(), events.any { it.startsWith("findADs $provider") })
        // The commit must carry type=41 and the options' ext object, printed here as {ext=x9}.
        assertTrue(events.toString(), events.any { it.startsWith("commit:") && it.contains("type=41") && it.contains("ext={ext=x9}") })
    }

    @Test
    fun rewardTypeModulesLoadShowAndReport() {
        val kinds = mapOf("bd" to listOf("reward", "interstitial"), "hw" to listOf("reward", "interstitial"),
            "csj" to listOf("reward", "interstitial", "fullscreen"))
        for (kind in kinds.getValue(provider)) {
            val events = run(kind, """{"id":"7001","dcloudId":"d1","click":true,"options":{"userId":"u42","extra":"e1"}}""")
            // HW's reward ad reports no click (its left-the-app notice does nothing)
            val order = listOfNotNull("load", "click".takeIf { "$provider $kind" != "hw reward" }, "close") +
                if (kind == "reward") listOf("verify") else listOf()
            // An event matches when it equals the name or starts with the name and a space, so
            // "close" also matches "close true".
            for (e in order) assertTrue("$kind $events", events.any { it == e || it.startsWith("$e ") })
            if (kind == "reward") {
                assertTrue("$kind $events", events.indexOfFirst { it.startsWith("verify") } < events.indexOfFirst { it.startsWith("close") })
                assertTrue("$kind $events", "close true" in events)
                assertTrue(events.toString(), events.any { it.startsWith("sdk:") && it.contains("u42") && it.contains("e1") })
            }
            // There must be exactly one result line, and its JSON must give ret 1 and the slot id
            // back.
            val result = JSONObject(events.single { it.startsWith("result ") }.removePrefix("result "))
            assertEquals(1, result.getInt("ret"))
            assertEquals("7001", result.getString("slotId"))
        }
    }

    @Test
    fun showingBeforeTheLoadEndsReportsAnErrorWithoutThrowing() {
        // CSJ is driven through fullscreen and the others through interstitial.
        val kind = if (provider == "csj") "fullscreen" else "interstitial"
        val events = run(kind, """{"id":"7001","early":true}""")
        assertTrue(events.toString(), events.any { it.startsWith("error -9999") && it.endsWith("true") })
        assertTrue(events.toString(), "load" in events)
        // Before any load, showing has no listener to tell and does not throw; after a load refused
        // for an empty slot id, it reports the load-first error.
        val m = Class.forName(module).getDeclaredConstructor().newInstance() as IADBaseModule
        // listOfNotNull skips whichever of the three getters returns null for this provider, so
        // only the ads it offers are shown.
        listOfNotNull(m.getReward("7001", JSONObject(), activity), m.getInterstitialAd("7001", JSONObject(), activity),
            m.getFullScreenVideoAd("7001", JSONObject(), activity)).forEach { it.showReward() }
        val empty = run(kind, """{"id":"","early":true}""")
        assertTrue(empty.toString(), "error -9999 Load the ad before showing it true" in empty)
    }

    @Test
    fun aSecondRenderReplacesTheFlowViewsAdAndReleasedAdsAreDropped() {
        val events = run("flow", """{"id":"7001","dcloudId":"d1","twice":true}""")
        // With twice set, the flow view must render twice, both times at index 0.
        assertEquals(events.toString(), 2, events.count { it.startsWith("rendering 0") })
        // After the second render an adData line must end in " views 1", and a released ad must
        // report released true.
        assertTrue(events.toString(), events.any { it.startsWith("adData") && it.endsWith(" views 1") })
        assertTrue(events.toString(), "released true" in events)
    }
}
