/*
 * Stores the app start time in private preferences before the base application's onCreate runs.
 */
package com.drasanix.zhizidoc

import android.content.Context
import androidx.core.content.edit
import com.drasanix.unibase.UniAppApplication

class ZhiziApplication : UniAppApplication() {

    override fun onCreate() {
        getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE).edit {
            putLong(getString(R.string.app_start_at), System.currentTimeMillis())
        }

        super.onCreate()
    }
}
