/*
 * Keeps TalkingData analytics behind a singleton. init starts the SDK and, three seconds later on
 * the main looper, fetches the OAID, stores it and attaches it to ACRA crash reports. Page begin
 * and end events are forwarded to the SDK, and string keys map to the SDK's gender and profile
 * enums with fallbacks.
 */
package com.drasanix.talkingdata

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tendcloud.tenddata.TalkingDataGender
import com.tendcloud.tenddata.TalkingDataProfileType
import com.tendcloud.tenddata.TalkingDataSDK
import org.acra.ACRA

object UserTrace {
    /**
     * Stays null until loadOaid runs, at least 3 s after init, so readers must handle null.
     */
    var oaid: String? = null
        private set
    var userId: String? = null

    private val profileTypes = mapOf(
        "weixin" to TalkingDataProfileType.WEIXIN,
        "qq" to TalkingDataProfileType.QQ,
        "register" to TalkingDataProfileType.REGISTERED,
        "weibo" to TalkingDataProfileType.SINA_WEIBO,

    )

    private val genders = mapOf(
        "male" to TalkingDataGender.MALE,
        "female" to TalkingDataGender.FEMALE,
    )

    private fun loadOaid(app: Application) {
        oaid = TalkingDataSDK.getOAID(app)
        // A missing OAID is recorded as "Unknown" in crash reports.
        ACRA.errorReporter.putCustomData("OAID", oaid ?: "Unknown")
    }

    fun init(app: Application, channelId: String? = null) {
        TalkingDataSDK.init(app, "YOUR_TALKINGDATA_APP_ID", channelId ?: "Common", "Zhizi")
        // 延迟 3 秒后异步获取 OAID
        Handler(Looper.getMainLooper()).postDelayed({ loadOaid(app) }, 3000)
    }

    fun onPageAction(ctx: Context, begin: Boolean, pageName: String) {
        run {
            if (begin) {
                TalkingDataSDK.onPageBegin(ctx, pageName)
            } else {
                TalkingDataSDK.onPageEnd(ctx, pageName)
            }
        }
    }

    fun getGender(gender: String): TalkingDataGender {
        // The lookup is exact and case-sensitive, so "Male" yields UNKNOWN.
        return genders[gender] ?: TalkingDataGender.UNKNOWN
    }

    fun getProfileType(type: String): TalkingDataProfileType {
        // Unmatched keys, such as "email", fall back to TYPE1.
        return profileTypes[type] ?: TalkingDataProfileType.TYPE1
    }

}
