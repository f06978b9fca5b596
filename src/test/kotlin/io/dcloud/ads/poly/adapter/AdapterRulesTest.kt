package io.dcloud.ads.poly.adapter

import adsim.AdSim
import android.app.Activity
import host.AdHost
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdapterRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun run(cls: String, opts: String) = AdHost(activity, JSONObject(opts)).runAdapter("io.dcloud.ads.poly.adapter.$cls")

    @Test
    fun anExpiredFullScreenAdIsNotValidAndIsNotShown() {
        AdSim.lifetimeMs = -1
        try {
            val events = run("csj.CSJFullScreenVideoAd", """{"id":"945123","type":"fullscreen"}""")
            assertTrue(events.toString(), "isValid false" in events && events.any { it.startsWith("onShowError -5008") })
            assertTrue(events.none { it == "onShow" })
        } finally {
            AdSim.lifetimeMs = 30 * 60_000L
        }
    }

    @Test
    fun biddingResultsReachTheNetworksNotices() {
        val win = run("gdt.GDTRewardAd", """{"id":"945123","type":"reward","bid":{"win":520}}""")
        assertTrue(win.toString(), "sdk: gdt win 520" in win)
        val loss = run("gdt.GDTSplashAd", """{"id":"945123","type":"splash","bid":{"loss":610}}""")
        assertTrue(loss.toString(), "sdk: gdt loss 610 reason 1" in loss)
        val ks = run("ks.KSSplashAd", """{"id":"945123","type":"splash","bid":{"loss":610}}""")
        assertTrue(ks.toString(), "sdk: ks exposure failed 2 winEcpm 610" in ks)
    }
}
