/*
 * getApp and context both read the lateinit app, which only onCreate sets. So this class, or a
 * subclass of it, must be the manifest's application, and reading either before onCreate throws.
 * The tree check keeps a second call, or a subclass that already planted a tree, from adding a
 * duplicate.
 */
package com.drasanix.unibase

import android.app.Application
import android.content.Context
import com.taobao.weex.WXEnvironment
import org.acra.config.limiter
import org.acra.data.StringFormat
import org.acra.ktx.initAcra
import timber.log.Timber

/**
 * Application base of the uni-app plug-ins: keeps the running instance for code without a
 * context, plants the log tree, sets up ACRA (through which the whole app reports) and the
 * uni-app SDK.
 */
open class UniAppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        initAcra {
            reportFormat = StringFormat.JSON
            // The empty block turns the limiter on with ACRA's default limits.
            limiter {
            }
        }
        WXEnvironment.sApplication = this
    }

    companion object {
        private lateinit var app: UniAppApplication

        @JvmStatic
        fun getApp(): UniAppApplication = app

        @JvmStatic
        val context: Context
            get() = app.applicationContext
    }
}
