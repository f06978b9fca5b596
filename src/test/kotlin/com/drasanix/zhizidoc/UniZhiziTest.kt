/*
 * Drives the UniZhizi module through a Host built on a set-up MainPandora activity and checks the
 * maps it answers. Each call goes through answer, which expects exactly one output per call and
 * reads its data as a map. The launch test checks that the install trace and pay channel start
 * once, and that later launches and appInfo return the same app info. The pay tests check the
 * signed-out, unpaid answers, and a host made from the application alone shows that pay methods
 * answer failure when there is no activity.
 */
package com.drasanix.zhizidoc

import com.tendcloud.tenddata.TalkingDataSDK
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import paychannel.PayChannel

@RunWith(RobolectricTestRunner::class)
class UniZhiziTest {
    private val host = Host(Robolectric.buildActivity(MainPandora::class.java).setup().get())
    private val zhizi = host.module(UniZhizi::class.java)

    /**
     * single() fails the test when a call yields no output or several; h and m have defaults so
     * one test can route the same call through another host and module.
     */
    private fun answer(method: String, json: String? = null, h: Host = host, m: UniZhizi = zhizi) =
        h.call(m, method, json).single().data as Map<*, *>

    @Test
    fun onLaunchStartsTheInstallTraceAndPayChannelOnceThenAnswersAppInfo() {
        // The property supplies the channel abc that the init record below must contain; it is
        // cleared in finally so later tests never see it, even when an assertion fails.
        System.setProperty("sharetrace.params", "channel=abc&from=x")
        try {
            val info = answer("onLaunch", "{}")
            assertEquals(true, info["success"])
            assertEquals("1.0", info["baseVersionName"])
            assertEquals(1L, info["baseVersionCode"])
            assertEquals("common", info["flavor"])
            assertTrue(PayChannel.initialized)
            assertTrue(TalkingDataSDK.records.contains("init appId=YOUR_TALKINGDATA_APP_ID channel=abc custom=Zhizi"))
            // The record count is taken after the first launch, so a second onLaunch or appInfo
            // that started the trace again would show up as a larger count.
            val inits = TalkingDataSDK.records.size
            assertEquals(info, answer("onLaunch", "{}"))
            assertEquals(info, answer("appInfo"))
            assertEquals(inits, TalkingDataSDK.records.size)
        } finally {
            System.clearProperty("sharetrace.params")
        }
    }

    @Test
    fun payChannelAnswersUnpaidAndSignedOut() {
        assertEquals(false, answer("allowPayChannel")["allow"])
        assertEquals(false, answer("checkUpdate")["success"])
        for (m in listOf("getVipsChannel", "getVipSubsChannel", "getCoinsChannel")) {
            assertEquals(listOf<Any>(), answer(m)["products"])
        }
        assertEquals(false, answer("createOrderChannel", """{"productId":"vip_month"}""")["success"])
        assertEquals(false, answer("createOrderChannel", """{"productId":"vip_month","amount":6}""")["success"])
        // Only a missing productId gives this errMsg; when productId is present but the order
        // still fails, only success is checked.
        assertEquals("缺少参数: productId", answer("createOrderChannel", """{"amount":6}""")["errMsg"])
        assertEquals(false, answer("signInChannel", """{"silent":true}""")["success"])
    }

    @Test
    fun signOutChannelSignsOutAndAnswersNothing() {
        PayChannel.signedIn = true
        // An empty list here means signOutChannel gives no output within the 500 ms wait, while it
        // still clears signedIn.
        assertEquals(listOf<Any>(), host.call(zhizi, "signOutChannel", timeoutMs = 500))
        assertFalse(PayChannel.signedIn)
    }

    @Test
    fun payMethodsWithoutAnActivityAnswerAnError() {
        // This host has only the application as context, with no activity behind it.
        val appHost = Host(RuntimeEnvironment.getApplication())
        assertEquals(false, answer("getVipsChannel", null, appHost, appHost.module(UniZhizi::class.java))["success"])
    }
}
