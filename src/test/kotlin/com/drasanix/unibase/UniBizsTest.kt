/*
 * Calls UniBizs through the test Host in three areas. It reads a typed value from the app_settings
 * shared preferences, creates the app's folder tree and passes a user id to ACRA's custom data.
 * The getSettings argument maps each setting name to the type it is read as.
 */
package com.drasanix.unibase

import android.content.Context
import host.Host
import org.acra.ACRA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UniBizsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val bizs = host.module(UniBizs::class.java)

    @Test
    fun getSettingsReadsTheStartTimeTheApplicationStored() {
        // Reads the value straight from the preferences. A value above 0 shows the application
        // stored a start time when Robolectric created it.
        val stored = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getLong("app_start_at", 0)
        assertTrue(stored > 0)
        // The answer holds the value under the same key as the request.
        val out = host.call(bizs, "getSettings", """{"app_start_at":"long"}""").single().data as Map<*, *>
        assertEquals(stored, out["app_start_at"])
        assertEquals(true, out["success"])
    }

    @Test
    fun getSettingsAnswersAnErrorForAnUnsupportedTypeOrName() {
        // An unknown type and an unknown setting name each fail the whole call.
        for (args in listOf("""{"app_start_at":"date"}""", """{"no_such_setting":"long"}""")) {
            val out = host.call(bizs, "getSettings", args).single().data as Map<*, *>
            assertEquals(false, out["success"])
        }
    }

    @Test
    fun setUniDirsCreatesTheCacheFolder() {
        val root = File(app.filesDir, "uni")
        val out = host.call(bizs, "setUniDirs", """{"cacheDir":"${root.path}/cache","appDir":"${root.path}/doc"}""")
        assertEquals(true, (out.single().data as Map<*, *>)["success"])
        // The app folder appears under the given cacheDir.
        assertTrue(File(root, "cache/app").isDirectory)
        // Without appDir the call fails.
        val missing = host.call(bizs, "setUniDirs", """{"cacheDir":"${root.path}/cache"}""").single().data as Map<*, *>
        assertEquals(false, missing["success"])
    }

    @Test
    fun setUserInfoPutsTheUserIdIntoAcra() {
        host.call(bizs, "setUserInfo", """{"user_id":42}""")
        // The numeric id is stored as the string "42".
        assertEquals("42", ACRA.errorReporter.getCustomData("UserId"))
    }
}
