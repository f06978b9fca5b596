/*
 * Checks that UniStatistic turns JSON calls into analytics SDK calls. record() reads what the SDK
 * recorded as text lines. records is cleared before each call, so a returned string shows only
 * that one call.
 */
package com.drasanix.talkingdata

import com.tendcloud.tenddata.TalkingDataSDK
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UniStatisticTest {
    private val host = Host(RuntimeEnvironment.getApplication())
    private val stat = host.module(UniStatistic::class.java)

    private fun record(method: String, json: String): String {
        TalkingDataSDK.records.clear()
        host.call(stat, method, json)
        return TalkingDataSDK.records.joinToString("\n")
    }

    @Test
    fun eventsAndPagesReachTheAnalyticsWithTheirValues() {
        // The numeric value arrives as a double (2.0). Other keys become params, and the null
        // "none" is left out.
        assertEquals("event open_doc value=2.0 params={kind=pdf}", record("onEvent", """{"event":"open_doc","value":2,"kind":"pdf","none":null}"""))
        // Without an event name nothing is recorded at all.
        assertEquals("", record("onEvent", """{"value":2}"""))
        // The actions "start" and "stop" map to pageBegin and pageEnd.
        assertEquals("pageBegin index", record("onPageAction", """{"page":"index","action":"start"}"""))
        assertEquals("pageEnd index", record("onPageAction", """{"page":"index","action":"stop"}"""))
        assertEquals(mapOf("success" to true, "oaid" to null), host.call(stat, "getInfo").single().data)
    }

    @Test
    fun userCallsMapTheProfileAndFallBackToTheSavedUser() {
        // Lower-case type and gender strings map to the upper-case constants.
        assertEquals("login u1 name=Ann type=QQ gender=FEMALE", record("onLogin", """{"userId":"u1","type":"qq","gender":"female","name":"Ann"}"""))
        // With no name, type or gender given, the register call uses null, TYPE1 and UNKNOWN.
        assertEquals("register u2 name=null type=TYPE1 gender=UNKNOWN inviter=u1", record("onRegister", """{"userId":"u2","inviter":"u1"}"""))
        // No userId is given, so the user u2 saved by the register call is used. Currency CNY and
        // count 1 fill the missing fields.
        assertEquals("pay u2 order=o1 amount=600 CNY payment=wx item=vip x1", record("onPay", """{"orderId":"o1","amount":600,"paymentType":"wx","itemId":"vip"}"""))
        assertEquals("punch u2 hi", record("onPunch", """{"content":"hi"}"""))
        // An explicit userId takes precedence over the saved one.
        assertEquals("share u3 hi", record("onShare", """{"userId":"u3","content":"hi"}"""))
    }
}
