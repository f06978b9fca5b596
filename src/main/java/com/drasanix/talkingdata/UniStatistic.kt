/*
 * Forwards uni-app JavaScript calls to the TalkingData SDK for custom events, login, registration,
 * payment, punch, share and page start/end tracking, and getInfo returns the stored OAID. The
 * shared UserTrace object holds the current user id. onLogin and onRegister set it, and onPay,
 * onPunch and onShare fall back to it when the option has no userId. Each option-taking handler
 * returns on a null option and logs and reports exceptions through ACRA instead of throwing back
 * into the bridge.
 */
package com.drasanix.talkingdata

import com.alibaba.fastjson.JSONObject
import com.tendcloud.tenddata.TalkingDataProfile
import com.tendcloud.tenddata.TalkingDataSDK
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import logging.Logger
import org.acra.ktx.sendWithAcra

class UniStatistic : UniModule() {

    companion object {
        const val TAG = "UniStatistic"
    }

    @UniJSMethod(uiThread = true)
    fun getInfo(callback: UniJSCallback) {
        callback.invoke(
            mapOf(
                "success" to true,
                "oaid" to UserTrace.oaid
            )
        )
    }

    @UniJSMethod(uiThread = true)
    fun onEvent(option: JSONObject?) {
        if (option == null) return
        try {
            val eventName = option.getString("event") ?: return
            // A missing value counts as 0.0.
            val value = option.getDouble("value") ?: 0.0
            // Removing the two reserved keys turns every remaining entry into an event parameter.
            // This also changes the caller's JSONObject. Example:
            // {"event":"buy","value":2,"sku":"a1","n":3} sends "buy" with 2.0 and {sku="a1",
            // n="3"}.
            option.remove("event")
            option.remove("value")
            // Null values are dropped, and every other value is sent as its toString() form.
            val eventMap = option.filterValues { v ->
                v != null
            }.mapValues { (_, v) -> v.toString() }
            TalkingDataSDK.onEvent(mUniSDKInstance.context, eventName, value, eventMap)
        } catch (e: Exception) {
            Logger.error(e, "onEvent Error: $e")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun onLogin(option: JSONObject?) {
        if (option == null) return
        try {
            val id = option.getString("userId") ?: return
            // The id is stored before the SDK call, so later pay, punch and share calls can use it
            // even if this login call throws.
            UserTrace.userId = id
            // onRegister passes "" for these when missing, not "unknown".
            val type = option.getString("type") ?: "unknown"
            val gender = option.getString("gender") ?: "unknown"
            TalkingDataSDK.onLogin(
                id, TalkingDataProfile.createProfile()
                    .setName(option.getString("name"))
                    .setType(UserTrace.getProfileType(type))
                    .setGender(UserTrace.getGender(gender))
            )
        } catch (e: Exception) {
            Logger.error(e, "onLogin Error: $e")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun onPageAction(option: JSONObject?) {
        if (option == null) return
        try {
            val page = option.getString("page") ?: return
            // Any action other than exactly "start" is passed on as false, meaning the page ended.
            val action = option.getString("action") ?: "start"
            if (page.isBlank()) return
            Logger.debug("trace page: $page: $action")
            UserTrace.onPageAction(mUniSDKInstance.context, action == "start", page)
        } catch (e: Exception) {
            Logger.error(e, "onPageAction Error: $e")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun onPay(option: JSONObject?) {
        if (option == null) return
        try {
            // An explicit userId is used only for this call and is not stored. If there is neither
            // an explicit nor a stored id, the payment is dropped without any log.
            val id: String = option.getString("userId") ?: UserTrace.userId ?: return
            // Defaults: amount 0, currency "CNY", itemCount 1. orderId, paymentType and itemId are
            // passed through even when null.
            TalkingDataSDK.onPay(
                id,
                option.getString("orderId"),
                option.getInteger("amount") ?: 0,
                option.getString("currencyType") ?: "CNY",
                option.getString("paymentType"),
                option.getString("itemId"),
                option.getInteger("itemCount") ?: 1
            )
        } catch (e: Exception) {
            Logger.error(e, "onPay Error: $e")
            e.sendWithAcra()
        }
    }


    @UniJSMethod(uiThread = true)
    fun onPunch(option: JSONObject?) {
        if (option == null) return
        try {
            // Same id rule as onPay: the option's userId first, then the stored one, else nothing
            // is sent.
            val id = option.getString("userId") ?: UserTrace.userId ?: return
            TalkingDataSDK.onPunch(
                id, option.getString("content")
            )
        } catch (e: Exception) {
            Logger.error(e, "onPunch Error: $e")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun onRegister(option: JSONObject?) {
        if (option == null) return
        try {
            val id = option.getString("userId") ?: return
            UserTrace.userId = id
            // inviter may be null and is passed to the SDK as is.
            val inviter = option.getString("inviter")
            TalkingDataSDK.onRegister(
                id,
                TalkingDataProfile.createProfile()
                    .setName(option.getString("name"))
                    .setType(
                        UserTrace.getProfileType(
                            option.getString("type") ?: ""
                        )
                    )
                    .setGender(
                        UserTrace.getGender(
                            option.getString("gender") ?: ""
                        )
                    ),
                inviter
            )
        } catch (e: Exception) {
            Logger.error(e, "onRegister Error: $e")
            e.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun onShare(option: JSONObject?) {
        if (option == null) return
        try {
            // Falls back to the stored user id like onPunch, and content may be null.
            val id = option.getString("userId") ?: UserTrace.userId ?: return
            TalkingDataSDK.onShare(
                id, option.getString("content")
            )
        } catch (e: Exception) {
            Logger.error(e, "onShare Error: $e")
            e.sendWithAcra()
        }
    }

}
