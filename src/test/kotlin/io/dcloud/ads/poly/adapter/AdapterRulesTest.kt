/*
 * Checks three rules of the newer host's ad adapters under Robolectric. First, an ad whose
 * lifetime has run out reports itself invalid and is refused at show. Second, a GDT draw entry
 * destroyed before its view is bound calls no listener and gives no view. Third, bidding outcomes
 * reach each network's win or loss notice. Two cases hand an adapter class name and a JSON option
 * string to host.AdHost.runAdapter and read back the event lines it gathers. The draw case instead
 * drives the GDT classes by hand and then calls the host's pump.
 */
package io.dcloud.ads.poly.adapter

import adsim.AdSim
import android.app.Activity
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.comm.util.AdError
import host.AdHost
import io.dcloud.ads.core.api.DrawAd
import io.dcloud.ads.core.entry.DCloudAdSlot
import io.dcloud.ads.core.util.AdType
import io.dcloud.ads.poly.adapter.gdt.GDTDrawAdEntry
import io.dcloud.ads.poly.adapter.gdt.GDTInit
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AdapterRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * cls is relative to io.dcloud.ads.poly.adapter, so "csj.CSJFullScreenVideoAd" names
     * io.dcloud.ads.poly.adapter.csj.CSJFullScreenVideoAd.
     */
    private fun run(cls: String, opts: String) = AdHost(activity, JSONObject(opts)).runAdapter("io.dcloud.ads.poly.adapter.$cls")

    @Test
    fun anExpiredFullScreenAdIsNotValidAndIsNotShown() {
        // A negative lifetime makes every loaded ad count as expired at once. The finally block
        // restores the default of 30 × 60 000 = 1 800 000 ms because lifetimeMs is static and
        // shared with every later test.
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
    fun aDrawAdDestroyedBeforeItsViewIsBoundStaysUnbound() {
        val entry = GDTDrawAdEntry(DCloudAdSlot("945123", AdType.AD_DRAW, 1, 0, 0, "", ""), activity)
        val calls = mutableListOf<String>()
        // The proxy records the name of every listener method invoked, so any callback made after
        // destroy would leave calls non-empty.
        entry.setListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DrawAd.DrawAdListener::class.java)) { _, m, _ ->
            calls.add(m.name); null } as DrawAd.DrawAdListener)
        GDTInit.getInstance().init(activity, "5001121")
        NativeUnifiedAD(activity, "945123", object : NativeADUnifiedListener {
            override fun onADLoaded(ads: List<NativeUnifiedADData>) {
                entry.setAdEntry(ads[0])
                entry.render()
                entry.destroy()
            }
            override fun onNoAD(error: AdError) = Unit
        }).loadData(1)
        AdHost(activity).pump()
        // Both halves must hold: no listener call at all, and no express view handed out for the
        // destroyed entry.
        assertTrue(calls.toString(), calls.isEmpty() && entry.getExpressAdView(activity) == null)
    }

    @Test
    fun biddingResultsReachTheNetworksNotices() {
        val win = run("gdt.GDTRewardAd", """{"id":"945123","type":"reward","bid":{"win":520}}""")
        assertTrue(win.toString(), "sdk: gdt win 520" in win)
        val loss = run("gdt.GDTSplashAd", """{"id":"945123","type":"splash","bid":{"loss":610}}""")
        // A GDT loss must carry the losing price with reason 1, and a KS loss arrives as an
        // exposure failure with code 2 and the winning eCPM 610.
        assertTrue(loss.toString(), "sdk: gdt loss 610 reason 1" in loss)
        val ks = run("ks.KSSplashAd", """{"id":"945123","type":"splash","bid":{"loss":610}}""")
        assertTrue(ks.toString(), "sdk: ks exposure failed 2 winEcpm 610" in ks)
    }
}
