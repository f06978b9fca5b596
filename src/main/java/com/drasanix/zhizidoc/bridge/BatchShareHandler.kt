/*
 * Base activity for incoming shares. It collects the shared files through AdrUtils.getSendFiles
 * and shows scan progress. Once every file is scanned, it writes the file list to a .txt output
 * and opens MainPandora. Subclasses supply getForUniPath, which is passed to the scan, and
 * editIntent, which adds page and task extras after the files extra is set. An empty share shows a
 * toast and closes the activity.
 */
package com.drasanix.zhizidoc.bridge

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import databinding.ActivityBatchShareBinding
import app.uniutil.RestartOnCrash
import com.drasanix.unibase.AdrUtils
import com.drasanix.zhizidoc.MainPandora
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.drasanix.talkingdata.UserTrace
import java.io.File
import kotlin.math.roundToInt

abstract class BatchShareHandler: AppCompatActivity() {
    lateinit var binding: ActivityBatchShareBinding

    abstract fun editIntent(intent: Intent)
    abstract fun getForUniPath(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the process-wide default uncaught exception handler each time this activity is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(RestartOnCrash(this))
        binding = ActivityBatchShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lifecycleScope.launch {
            val files = ArrayList<File>()
            AdrUtils.getSendFiles(this@BatchShareHandler, files, getForUniPath()).collect {
                // Each progress update runs on the main thread because it touches views and may
                // start an activity.
                launch(Dispatchers.Main) {
                    if (it.total == 0L) {
                        binding.progressLayout.visibility = View.GONE
                        Toast.makeText(this@BatchShareHandler, "未检测到有效的分享内容", Toast.LENGTH_LONG).show()
                        this@BatchShareHandler.finish()
                        return@launch
                    }

                    // For example, 3 of 8 scanned gives 37.5, which rounds to 38%.
                    val percent = (it.scanned.toFloat() * 100 / it.total).roundToInt()
                    binding.progressBar.progress = percent

                    binding.countText.text = "${it.scanned}/${it.total}"
                    binding.percentText.text = "${percent}%"

                    if (it.scanned == it.total) {
                        val outfile = AdrUtils.createOutputFile(this@BatchShareHandler, ext = ".txt")

                        AdrUtils.writeFileListJson(files, outfile)
                        val intent = Intent(this@BatchShareHandler, MainPandora::class.java)
                        intent.putExtra("files", "file://" + outfile.absolutePath)

                        editIntent(intent)
                        // Finishing before starting MainPandora keeps this activity out of the
                        // back stack.
                        finish()
                        startActivity(intent)
                    }
                }
            }
        }

    }


    override fun onPause() {
        super.onPause()
        // Page tracking is reported as inactive here and as active in onResume, under the subclass
        // name.
        UserTrace.onPageAction(this, false, this.javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        UserTrace.onPageAction(this, true, this.javaClass.simpleName)
    }
}
