package com.drasanix.liteocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import host.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UniLiteOCRTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val ocr = host.module(UniLiteOCR::class.java)

    private fun textImage(): File {
        val bmp = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val p = Paint().apply { color = Color.BLACK; textSize = 80f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true }
        c.drawText("HELLO 2026", 40f, 130f, p)
        c.drawText("SCAN TEST", 40f, 280f, p)
        val f = File(app.cacheDir, "text.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    @Test
    fun scratch() {
        val f = textImage()
        f.copyTo(File("/tmp/ocr_text.png"), true)
        host.call(ocr, "doOCR", """{"path":"${f.path}"}""").forEach { println(it) }
        host.call(ocr, "preAnalyze", """{"path":"${f.path}"}""").forEach { println(it) }
    }
}
