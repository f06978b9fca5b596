package com.drasanix.zhizidoc.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import app.uniutil.RestartOnCrash
import com.alibaba.fastjson.JSON
import com.drasanix.zhizidoc.MainPandora
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTargetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each file holds "data of <name>", so a copy made from it can later be matched by its
     * content.
     */
    private fun file(name: String) = File(app.filesDir, name).apply { writeText("data of $name") }

    /** Starts the share target as Android would for the intent, and returns it once settled. */
    private fun share(type: Class<out Activity>, uris: List<Uri>, action: String = Intent.ACTION_SEND): Activity {
        val intent = Intent(action).setClass(app, type)
        // SEND_MULTIPLE carries the whole list as a parcelable array list, while SEND carries only
        // the first uri; an empty list puts no extra at all, which is how the no-content cases are
        // produced.
        if (action == Intent.ACTION_SEND_MULTIPLE) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        else if (uris.isNotEmpty()) intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Up to 50 rounds of idling plus a 20 ms sleep, about one second, give background work
        // time to post back; the loop stops early once the activity finishes.
        for (i in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); if (activity.isFinishing) break; Thread.sleep(20) }
        return activity
    }

    @Test
    fun oneSharedPdfOpensTheUniEntryWithItsPathSizeAndAction() {
        val pdf = file("doc.pdf")
        val started = shadowOf(share(SharePDFTools::class.java, listOf(Uri.fromFile(pdf)))).nextStartedActivity
        assertEquals(MainPandora::class.java.name, started.component!!.className)
        assertEquals("file://${pdf.path}", started.getStringExtra("file"))
        assertEquals(pdf.length(), started.getLongExtra("size", -1))
        assertEquals("pdftools", started.getStringExtra("action"))
        // The same pdf shared to ShareAny2Jpg must also pass pageArgs whose JSON sets mode to
        // other2img.
        val jpg = shadowOf(share(ShareAny2Jpg::class.java, listOf(Uri.fromFile(pdf)))).nextStartedActivity
        assertEquals("""{"mode":"other2img"}""", jpg.getStringExtra("pageArgs"))
    }

    @Test
    fun severalOrNoFilesShowTheirMessage() {
        val two = share(ShareAny2Pdf::class.java, listOf(Uri.fromFile(file("a.txt")), Uri.fromFile(file("b.txt"))), Intent.ACTION_SEND_MULTIPLE)
        assertEquals("不支持多个文件", (two as ShareFileHandler).binding.messageView.text)
        // Two files on a single-file target show the message in the activity's own view and start
        // nothing.
        assertEquals(null, shadowOf(two).nextStartedActivity)
        val none = share(SharePdf2Word::class.java, listOf())
        // With no stream the target shows a toast and finishes, and the batch target with an empty
        // list finishes as well.
        assertEquals("未检测到有效的分享内容", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)
        assertTrue(share(BatchImgScan::class.java, listOf(), Intent.ACTION_SEND_MULTIPLE).isFinishing)
    }

    @Test
    fun batchImagesOpenTheUniEntryWithAListOfTheFiles() {
        val one = file("p1.png")
        // a content:// image is copied into a local file first
        Host(app) // creates the manifest's content providers
        val two = FileProvider.getUriForFile(app, "com.drasanix.zhizidoc.fileprovider", file("p2.png"))
        val activity = share(BatchImg2PDF::class.java, listOf(Uri.fromFile(one), two), Intent.ACTION_SEND_MULTIPLE)
        // countText reads handled over total, so 2/2 means both the file uri and the content uri
        // were taken.
        assertEquals("2/2", (activity as BatchShareHandler).binding.countText.text)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("/pages/index/image_list", started.getStringExtra("page"))
        assertEquals("imgtask", started.getStringExtra("action"))
        assertEquals("scan", JSON.parseObject(started.getStringExtra("task")).getString("mode"))
        val list = JSON.parseArray(File(started.getStringExtra("files")!!.removePrefix("file://")).readText())
        assertEquals("file://${one.path}", list.getJSONObject(0).getString("path"))
        val copy = File(list.getJSONObject(1).getString("path").removePrefix("file://"))
        assertTrue(copy.path != File(app.filesDir, "p2.png").path && copy.name.startsWith("p2"))
        assertEquals("data of p2.png", copy.readText())
    }

    @Test
    fun mainPandoraInstallsItsCrashHandler() {
        Robolectric.buildActivity(MainPandora::class.java).setup()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is RestartOnCrash)
    }
}
