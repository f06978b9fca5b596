/*
 * Base screen for files shared from other apps. On creation it installs a crash handler and shows
 * its layout. It then collects scan progress from AdrUtils.getSendFiles, which is given a list
 * that is read once the scan ends. When every item is scanned and there is exactly one file, it
 * builds an intent for MainPandora with a file URI and size. The subclass adds its extras through
 * editIntent, then the screen finishes and starts MainPandora. Resume and pause report page
 * visibility to UserTrace.
 */
package com.drasanix.zhizidoc.bridge

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drasanix.talkingdata.UserTrace
import databinding.ActivityShareBinding
import app.uniutil.RestartOnCrash
import com.drasanix.unibase.AdrUtils
import com.drasanix.zhizidoc.MainPandora
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

abstract class ShareFileHandler : AppCompatActivity() {

    lateinit var binding: ActivityShareBinding

    /**
     * Passed straight to getSendFiles; both shown subclasses return false.
     */
    abstract val forUniPath: Boolean
    /**
     * Called after the file and size extras are set and before the activity starts, so subclasses
     * can add or override extras.
     */
    abstract fun editIntent(intent: Intent)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Thread.setDefaultUncaughtExceptionHandler(RestartOnCrash(this))
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lifecycleScope.launch {
            val files = ArrayList<File>()
            AdrUtils.getSendFiles(this@ShareFileHandler, files, forUniPath).collect {
                // Each progress value is handled on the main thread, since it changes views and
                // starts activities.
                launch(Dispatchers.Main) {
                    // A total of 0 means nothing to open, so the screen shows a message and
                    // closes.
                    if (it.total == 0L) {
                        binding.loadingView.visibility = View.GONE
                        Toast.makeText(this@ShareFileHandler, "未检测到有效的分享内容", Toast.LENGTH_LONG).show()
                        finish()
                        return@launch
                    }
                    // Progress before the scan ends is ignored. For example, scanned 0 of total 1
                    // waits, while 1 of 1 proceeds.
                    if (it.scanned == it.total) {
                        // Only a single file is handed on; more than one shows a message and
                        // closes.
                        if (it.total > 1L) {
                            binding.messageView.text = "不支持多个文件"
                            Toast.makeText(this@ShareFileHandler, "不支持多个文件", Toast.LENGTH_LONG).show()
                            finish()
                            return@launch
                        }
                        val file = files[0]
                        val intent = Intent(
                            this@ShareFileHandler,
                            MainPandora::class.java
                        )
                        intent.putExtra("file", "file://" + file.absolutePath)
                        intent.putExtra("size", file.length())
                        editIntent(intent)
                        finish()
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        UserTrace.onPageAction(this, false, this::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        UserTrace.onPageAction(this, true, this::class.java.simpleName)
    }
}
