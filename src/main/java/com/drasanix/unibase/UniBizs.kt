/*
 * Serves three JS-callable methods to a uni-app page: reading typed values from the app's private
 * preferences file, registering cache, document and temp directories with UniUtils, and attaching
 * a user id to ACRA crash reports. getSettings and setUniDirs answer through the callback with a
 * map holding "success" true, or report failures through UniUtils.sendError. Both do nothing when
 * opts or callback is null, and setUserInfo returns nothing.
 */
package com.drasanix.unibase

import android.content.Context
import android.content.SharedPreferences
import logging.Logger
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.io.File
import org.acra.ACRA
import org.acra.ktx.sendWithAcra
import app.uniutil.UniUtils

class UniBizs : UniModule() {
    /**
     * A missing key yields the type's zero default ("", 0, 0L or 0f); an unknown type name throws,
     * which getSettings catches and turns into one error reply for the whole request.
     */
    private fun getSettingByType(settings: SharedPreferences, key: String, type: String): Any {
        return when (type) {
            "string" -> {
                settings.getString(key, "") ?: ""
            }
            "int" -> {
                settings.getInt(key, 0)
            }
            "long" -> {
                settings.getLong(key, 0)
            }
            "float" -> {
                settings.getFloat(key, 0f)
            }
            else -> {
                throw IllegalArgumentException("unsupported setting type: $type")
            }
        }
    }

    @UniJSMethod(uiThread = false)
    fun getSettings(opts: JSONObject?, callback: UniJSCallback?) {
        if (opts != null && callback != null) {
            try {
                val context = mUniSDKInstance.context
                val settings = context.getSharedPreferences(
                    context.getString(R.string.app_settings),
                    Context.MODE_PRIVATE
                )
                val data = HashMap<String, Any>()
                // Each key names a string resource holding the preference key; each value is the setting's type
                for (item in opts.entries) {
                    // getIdentifier returns 0 when no string resource matches the key, so
                    // getString then throws and the whole call fails rather than skipping that
                    // entry.
                    val keyResId = context.resources.getIdentifier(
                        item.key,
                        "string",
                        context.packageName
                    )
                    val settingKey = context.getString(keyResId)
                    // A type value that is not a String fails the cast and aborts the request the
                    // same way.
                    data[item.key] = getSettingByType(settings, settingKey, item.value as String)
                }
                // Added after the loop, so an option key named "success" is overwritten.
                data["success"] = true
                callback.invoke(data)
            } catch (e: Throwable) {
                Logger.error(e, "get settings error")
                UniUtils.sendError(callback, "Error: $e")
                e.sendWithAcra()
            }
        }
    }

    @UniJSMethod(uiThread = true)
    fun setUniDirs(opts: JSONObject?, callback: UniJSCallback?) {
        if (opts != null && callback != null) {
            val cacheDirPath = opts.getString("cacheDir")
            if (cacheDirPath.isNullOrBlank()) {
                UniUtils.sendError(callback, "cacheDir is required!")
                return
            }
            // The cache path is set before appDir is checked, so a missing appDir still leaves the
            // new cache path in place.
            val cacheDirFile = File(cacheDirPath, UniUtils.getTempDirName())
            if (!cacheDirFile.isDirectory) {
                cacheDirFile.mkdirs()
            }
            UniUtils.setCachePath(cacheDirFile.absolutePath)
            val appDirPath = opts.getString("appDir")
            if (appDirPath.isNullOrBlank()) {
                UniUtils.sendError(callback, "appDir is required!")
                return
            }
            UniUtils.setDocPath(appDirPath)
            // For example, appDir "/data/app" gives the temp path "/data/app/static".
            val staticDir = File(appDirPath, "static")
            UniUtils.setTempPath(staticDir.absolutePath)
            callback.invoke(mapOf("success" to true))
        }
    }

    @UniJSMethod(uiThread = true)
    fun setUserInfo(opts: JSONObject) {
        // A missing user_id is recorded as "0".
        val userId = opts.getInteger("user_id") ?: 0
        try {
            ACRA.errorReporter.putCustomData("UserId", userId.toString())
        } catch (e: Throwable) {
            Logger.error(e, "log user for acra fail")
            e.sendWithAcra()
        }
    }
}
