package com.drasanix.zhizidoc

import android.os.Bundle
import app.uniutil.RestartOnCrash
import io.dcloud.PandoraEntry

/**
 * Entry activity built on PandoraEntry. After the base setup it installs the same RestartOnCrash
 * handler that MainActivity uses.
 */
class MainPandora : PandoraEntry() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the app runs, the default exception handling module is then set
        Thread.setDefaultUncaughtExceptionHandler(RestartOnCrash(this))
    }
}
