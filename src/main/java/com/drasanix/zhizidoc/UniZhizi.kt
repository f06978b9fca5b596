/*
 * Exposes native app information, update checks, one-time launch setup and pay channel operations
 * to uni-app JavaScript through UniJSCallback. Most bridge methods first resolve the host Activity
 * through getActivity, which answers the callback with an error itself when there is none, and
 * then delegate to PayChannel. onLaunch runs setup once, guarded by the shared isLaunched flag.
 * That setup covers ShareTrace init, an install trace lookup that starts UserTrace with an
 * optional channel, and PayChannel SDK init, and it then replies with appInfo. Every bridge method
 * catches Throwable, logs it, reports it to the callback and sends it to ACRA.
 */
package com.drasanix.zhizidoc

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.net.shoot.sharetracesdk.AppData
import cn.net.shoot.sharetracesdk.ShareTrace
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.drasanix.unibase.AdrUtils
import com.drasanix.unibase.UniAppApplication
import com.taobao.weex.annotation.JSMethod
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import logging.Logger
import org.acra.ktx.sendWithAcra
import paychannel.PayChannel
import com.drasanix.talkingdata.UserTrace
import app.uniutil.UniUtils

class UniZhizi : UniModule() {
    /**
     * Starts UserTrace once per install trace result: with the install channel on success, or
     * without one on error.
     */
    class InstallTraceListener(private val app: UniAppApplication) : ShareTraceInstallListener {

        override fun onInstall(appData: AppData?) {
            // paramsData is read as a query string, so "channel=abc&x=1" gives channel "abc"; a
            // null appData hands null to parseQuery.
            val params = AdrUtils.parseQuery(appData?.paramsData)
            val channel = params["channel"]
            UserTrace.init(app, channel)
        }

        override fun onError(code: Int, message: String) {
            Logger.info("init user trace get install args error [$code]: $message")
            // Tracing still starts on failure, just without a channel, so UserTrace is initialized
            // on both paths.
            UserTrace.init(app)
        }
    }

    /**
     * Combines fixed flavor values with the installed package's version. With flavor fixed to
     * "common", channel is "common", nativeUpgrade is always true and lianyun is always null.
     */
    private fun getAppInfo(context: Context): AdrUtils.AppInfo {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        return AdrUtils.AppInfo().also { data ->
            val flavor = "common"
            data.flavor = flavor
            data.channel = flavor
            data.channelTitle = ""
            data.nativeUpgrade = flavor == "common"
            data.lianyun = if (flavor == "common") null else flavor
            data.baseVersionCode = packageInfo.versionCode.toLong()
            data.baseVersionName = packageInfo.versionName
        }
    }

    private fun getActivity(callback: UniJSCallback): Activity? {
        // The cast throws ClassCastException if the instance context is not an Activity, and the
        // caller's catch block then reports it. A null context yields null after the error has
        // already been sent, so callers just return without replying again.
        val result = mUniSDKInstance.context as Activity?
        if (result == null) {
            val errmsg = "channel biz fail, activity null"
            Logger.info(errmsg)
            UniUtils.sendError(callback, errmsg)
        }

        return result
    }

    private fun initUserTrace() {
        val app = UniAppApplication.getApp()
        ShareTrace.getInstallTrace(InstallTraceListener(app))
    }

    @UniJSMethod(uiThread = true)
    fun appInfo(callback: UniJSCallback) {
        try {
            val appContext: Context = mUniSDKInstance.context
            val info: AdrUtils.AppInfo = getAppInfo(appContext)

            // fastjson turns the AppInfo bean into a JSONObject, so success can sit alongside its
            // fields in a single reply.
            val data = JSON.toJSON(info) as JSONObject
            data["success"] = true
            callback.invoke(data)
        } catch (ex: Throwable) {
            Logger.error(ex, "get appinfo error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    /**
     * Declared to run off the UI thread, unlike the other bridge methods; whatever
     * PayChannel.checkUpdate returns is sent back as the success value.
     */
    @UniJSMethod(uiThread = false)
    fun checkUpdate(callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return

            val res = PayChannel.checkUpdate(activity);
            callback.invoke(mapOf("success" to res))
        } catch (ex: Throwable) {
            Logger.error(ex, "checkUpdate error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to PayChannel after the base class has handled it.
        PayChannel.handleActivityResult(requestCode, resultCode, data)
    }

    @JSMethod(uiThread = true)
    fun onLaunch(args: JSONObject?, callback: UniJSCallback) {
        try {
            // isLaunched lives in the companion object, so all module instances share it for the
            // life of the process; a repeat call only returns appInfo.
            if (isLaunched) {
                appInfo(callback)
                return
            }

            // The flag is set before any setup runs, so if a later step throws, later calls still
            // skip setup and only return appInfo.
            isLaunched = true
            ShareTrace.init(UniAppApplication.getApp())
            initUserTrace()

            // Without an activity PayChannel is not initialized, and the error sent by getActivity
            // is the only reply.
            val activity = getActivity(callback) ?: return
            PayChannel.initSdk(activity)
            appInfo(callback)
        } catch (ex: Throwable) {
            Logger.error(ex, "Native onLaunch error")
            UniUtils.sendError(callback, "Error:$ex")
            ex.sendWithAcra()
        }
    }

    // 支付通道
    @UniJSMethod(uiThread = true)
    fun allowPayChannel(callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return
            // On success this method and the pay channel methods below do not invoke the callback
            // themselves; it is handed to PayChannel with the activity.
            PayChannel.allowPay(activity, callback)
        } catch (ex: Throwable) {
            Logger.error(ex, "allowPayChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun getVipsChannel(callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return
            PayChannel.getVips(activity, callback)
        } catch (ex: Throwable) {
            Logger.error(ex, "getVipsChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun getVipSubsChannel(callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return
            PayChannel.getVipSubs(activity, callback)
        } catch (ex: Throwable) {
            Logger.error(ex, "getVipSubsChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun getCoinsChannel(callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return
            PayChannel.getCoins(activity, callback)
        } catch (ex: Throwable) {
            Logger.error(ex, "getCoinsChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun createOrderChannel(opts: JSONObject, callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return

            // productId is mandatory: if it is missing or empty, the reply is the localized
            // missing-parameter text followed by the key name.
            if (opts.getString("productId").isNullOrEmpty()) {
                UniUtils.sendError(callback, UniUtils.getResString(R.string.miss_param) + "productId")
                return
            }

            // The amount picks the order path: {productId:"p1"} goes to createOrderByProduct,
            // while {productId:"p1", amount:"6"} goes to createOrderByAmount.
            if (opts.getString("amount").isNullOrEmpty()) {
                PayChannel.createOrderByProduct(activity, opts, callback)
            }
            else {
                PayChannel.createOrderByAmount(activity, opts, callback)
            }
        } catch (ex: Throwable) {
            Logger.error(ex, "createOrderChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun signInChannel(opts: JSONObject, callback: UniJSCallback) {
        try {
            val activity = getActivity(callback) ?: return

            // A missing silent key makes getBoolean return null, which falls back to false.
            val silent = opts.getBoolean("silent") ?: false
            PayChannel.signIn(activity, callback, silent)
        } catch (ex: Throwable) {
            Logger.error(ex, "signInChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    @UniJSMethod(uiThread = true)
    fun signOutChannel(callback: UniJSCallback) {
        try {
            // Sign-out needs no activity, and the callback is used only when signOut throws.
            PayChannel.signOut()
        } catch (ex: Throwable) {
            Logger.error(ex, "signOutChannel error")
            UniUtils.sendError(callback, "Error: $ex")
            ex.sendWithAcra()
        }
    }

    companion object {
        private var isLaunched = false
    }
}
