/*
 * Runs every newer-host adapter class against each ad format it serves, through
 * host.AdHost.runAdapter, and checks the ordered event lines it returns. Each parameter string
 * splits into an adapter class and a format, and run writes the format into the JSON options as
 * "type". flows gives the expected events per format, and assertInOrder lets other events sit
 * between them. The cases cover a full load, show, tap and close, an empty slot id, and showing
 * before the load or twice. reset puts the shared AdSim.lifetimeMs back after each case.
 */
package io.dcloud.ads.poly.adapter

import adsim.AdSim
import android.app.Activity
import host.AdHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric

/** Each adapter of the newer ad host, driven as the host drives it (host.AdHost). */
@RunWith(ParameterizedRobolectricTestRunner::class)
class AdaptersTest(private val cls: String, private val type: String) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
        fun params() = listOf(
            "csj.CSJSplashAd splash", "csj.CSJRewardAd reward", "csj.CSJFullScreenVideoAd fullscreen",
            "csj.CSJFullScreenVideoAd interstitial", "csj.CSJFeedAdEntry feed", "gdt.GDTSplashAd splash",
            "gdt.GDTRewardAd reward", "gdt.GDTFullScreenAd fullscreen", "gdt.GDTFullScreenAd interstitial",
            "gdt.GDTFeedAdEntry feed", "gdt.GDTDrawAdEntry draw", "ks.KSSplashAd splash", "ks.KSRewardAd reward",
        ).map { it.split(" ").toTypedArray<Any>() }

        /** What each format reports, in order, when it loads and plays to its end with a tap. */
        val flows = mapOf(
            "splash" to listOf("loadSuccess", "isValid true", "onShow", "onClick", "onClose"),
            "reward" to listOf("loadSuccess", "isValid true", "onShow", "onClick", "onVideoPlayEnd", "onReward", "onClose"),
            "fullscreen" to listOf("loadSuccess", "isValid true", "onShow", "onClick", "onVideoPlayEnd", "onClose"),
            "interstitial" to listOf("loadSuccess", "isValid true", "onShow", "onClick", "onVideoPlayEnd", "onClose"),
            "feed" to listOf("view", "onShow", "onClicked", "onClosed"),
            "draw" to listOf("onRenderSuccess", "view", "onShow", "onStart", "onClicked", "onEnd"),
        )
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun run(opts: String) = AdHost(activity, JSONObject(opts).put("type", type))
        .runAdapter("io.dcloud.ads.poly.adapter.$cls")

    @After
    fun reset() {
        AdSim.lifetimeMs = 30 * 60_000L
    }

    /**
     * Walks events once and advances through expected each time an event starts with the next
     * expected prefix; the case passes only if every entry was matched in order. For example,
     * expected [loadSuccess, onShow] against [loadSuccess ecpm=300, isValid true, onShow] moves at
     * to 2, which equals the size.
     */
    private fun assertInOrder(expected: List<String>, events: List<String>) {
        var at = 0
        for (e in events) if (at < expected.size && e.startsWith(expected[at])) at++
        assertEquals("$events", expected.size, at)
    }

    @Test
    fun wellFormedSlotLoadsAndShowsToItsEnd() {
        // The dislike tap is asked for only in the feed format, whose flow ends on onClosed.
        val events = run("""{"id":"945123","userId":"u42","extra":"e1","click":true,"dislike":${type == "feed"}}""")
        assertInOrder(flows.getValue(type), events)
        // Full-screen formats must close exactly once, whatever else they report.
        if (type != "feed" && type != "draw") assertEquals(events.toString(), 1, events.count { it == "onClose" })
        if (type == "reward") {
            assertTrue(events.toString(), events.any { it.startsWith("sdk:") && it.contains("u42") && it.contains("e1") })
            // The reward payload must name the provider as the part of cls before the first dot,
            // e.g. "gdt" for gdt.GDTRewardAd.
            assertTrue(events.single { it.startsWith("onReward") }.contains("\"provider\":\"${cls.substringBefore('.')}\""))
        }
        if (cls.startsWith("gdt") || cls.startsWith("ks")) {
            // GDT and KS report the bid with the load; with AdSim.ecpm at its default of 300 the
            // line reads "loadSuccess ecpm=300".
            if (type != "feed" && type != "draw") assertTrue(events.toString(), "loadSuccess ecpm=${AdSim.ecpm}" in events)
        }
    }

    @Test
    fun emptySlotFailsTheLoad() {
        val events = run("""{"id":""}""")
        // Feed and draw report an empty slot as a render failure; the other formats fail the load
        // with their network's own code.
        val expected = when {
            type == "feed" || type == "draw" -> "onRenderFail"
            cls.startsWith("csj") -> "loadFail 40006"
            cls.startsWith("gdt") -> "loadFail 4001"
            else -> "loadFail -9999"
        }
        assertTrue(events.toString(), events.any { it.startsWith(expected) })
        assertTrue(events.none { it == "onShow" })
    }

    @Test
    fun showingBeforeTheLoadOrTwiceReportsShowErrors() {
        // Only the show errors are kept. Per the splash comment below, -5008 comes from the early
        // show and -5006 from the second show; draw reports none, and feed reports a bare
        // onShowError.
        val events = run("""{"id":"945123","early":true,"twice":true}""").filter { it.startsWith("onShowError") }
        when (type) {
            // The splash adapters have no shown check: a second showIn shows the ad again.
            "splash" -> assertEquals(listOf("-5008"), events.map { it.split(" ")[1] })
            "feed" -> assertEquals(listOf("onShowError"), events)
            "draw" -> assertEquals(listOf<String>(), events)
            else -> assertEquals(listOf("-5008", "-5006"), events.map { it.split(" ")[1] })
        }
    }
}
