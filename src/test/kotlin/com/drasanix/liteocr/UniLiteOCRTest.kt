/*
 * Drives the UniLiteOCR module through the test Host with images drawn at run time. It checks
 * recognised text and blocks, re-sorting of blocks, table detection from ruled lines, queued
 * predictions, engine release and bad arguments. Each method is reached through host.call, and the
 * data of its single output is read as a map. image() saves a white 800x400 PNG in the cache so
 * the module gets a file path, as it does in use.
 */
package com.drasanix.liteocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UniLiteOCRTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val ocr = host.module(UniLiteOCR::class.java)

    /**
     * Draws bold black 80 px anti-aliased shapes on white. It returns the saved file, overwriting
     * any earlier file of the same name.
     */
    private fun image(name: String, draw: (Canvas, Paint) -> Unit): File {
        val bmp = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        draw(c, Paint().apply { color = Color.BLACK; textSize = 80f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true })
        return File(app.cacheDir, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * The two lines start at x=40 with baselines at y=130 and y=280. The 150 px between baselines
     * leaves a clear gap under 80 px text, so the lines read as two separate lines.
     */
    private fun textImage() = image("text.png") { c, p ->
        c.drawText("HELLO 2026", 40f, 130f, p)
        c.drawText("SCAN TEST", 40f, 280f, p)
    }

    /**
     * Draws five horizontal lines at y=50, 125, 200, 275 and 350 from x=100 to 700. It also draws
     * five vertical lines at x=100, 250, 400, 550 and 700 from y=50 to 350, which makes a 4 by 4
     * grid.
     */
    private fun gridImage() = image("grid.png") { c, p ->
        p.strokeWidth = 3f
        for (i in 0..4) {
            c.drawLine(100f, 50f + i * 75, 700f, 50f + i * 75, p)
            c.drawLine(100f + i * 150, 50f, 100f + i * 150, 350f, p)
        }
    }

    /**
     * single() fails the test if the module answers zero times or more than once.
     */
    private fun call(method: String, json: String) = host.call(ocr, method, json).single().data as Map<*, *>

    /**
     * Writes a fresh text image on every call, so each test starts from the same picture.
     */
    private fun doOcr(): Map<*, *> = call("doOCR", """{"path":"${textImage().path}"}""")

    @Test
    fun doOcrReadsBothLinesInReadingOrder() {
        val out = doOcr()
        assertEquals(true, out["success"])
        val text = out["ocrText"] as String
        // \s+ accepts whatever whitespace the join puts between the lines. The actual text is the
        // failure message.
        assertTrue(text, Regex("HELLO 2026\\s+SCAN TEST").matches(text.trim()))
        // A round trip through a JSON string turns each item, whatever its runtime type, into a
        // RectBlock whose fields can be read.
        val items = (out["items"] as List<*>).map { JSON.parseObject(JSON.toJSONString(it), TextSorter.RectBlock::class.java) }
        assertEquals(listOf("HELLO 2026", "SCAN TEST"), items.map { it.text })
        // The first block's bottom lies above the second block's top, and its left edge sits near
        // the drawn x=40.
        assertTrue(items[0].y1 < items[1].y0 && items[0].x0 in 30..60)
        val page = out["pageData"] as JSONObject
        // pageWidth is the image width of 800. texts holds one entry per line.
        assertEquals(800, page["pageWidth"])
        assertEquals(2, (page["texts"] as List<*>).size)
    }

    @Test
    fun getTextFromBlocksRebuildsTheTextInReadingOrder() {
        val first = doOcr()
        // The blocks come back bottom line first; the answer puts them in reading order again.
        val json = JSON.parseObject(JSON.toJSONString(first))
        // With the order reversed and ocrText cleared, the answer can only come from sorting and
        // joining the items again.
        json["items"] = (json["items"] as List<*>).reversed()
        json["ocrText"] = ""
        val out = call("getTextFromBlocks", json.toJSONString())
        assertEquals(true, out["success"])
        assertEquals(first["ocrText"], out["ocrText"])
        assertEquals(listOf("HELLO 2026", "SCAN TEST"), (out["items"] as List<*>).map { (it as Map<*, *>)["text"] })
    }

    @Test
    fun preAnalyzeReportsATableForAGridAndNoneForText() {
        val grid = call("preAnalyze", """{"path":"${gridImage().path}"}""")
        assertEquals(true, grid["success"])
        // Each of the five drawn lines in a direction is counted once.
        assertEquals(5, grid["horzLineNum"])
        assertEquals(5, grid["vertLineNum"])
        assertEquals(true, grid["hasTable"])
        val text = call("preAnalyze", """{"path":"${textImage().path}"}""")
        assertEquals(false, text["hasTable"])
        // Text strokes are too short to count as ruling lines.
        assertEquals(0, text["horzLineNum"])
        assertEquals(0, text["vertLineNum"])
    }

    @Test
    fun twoQueuedRequestsRunWithTheirOwnSettingsAndAnswerTheirOwnListeners() {
        val engine = OcrPredictor.getInstance(app)
        val bmp = BitmapFactory.decodeFile(textImage().path)
        val got = arrayOfNulls<OcrResult>(2)
        // the second asks for an image too small to read
        listOf(960, 40).forEachIndexed { i, side ->
            engine.predict(bmp, true, side, object : OcrListeners.OcrComplateListener {
                override fun complete(result: OcrResult) { got[i] = result }
            })
        }
        // Polls for up to 60 s. Idling the main looper runs any posted callbacks, and the sleep
        // gives the background work time.
        val end = System.currentTimeMillis() + 60000
        while (got.any { it == null } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(got[0]!!.ocrText.contains("SCAN TEST"))
        assertFalse(got[1]!!.ocrText.contains("SCAN TEST"))
    }

    @Test
    fun releaseFreesTheEngineAndDoOcrStartsItAgain() {
        val engine = OcrPredictor.getInstance(app)
        assertEquals(true, host.call(ocr, "release").single().data.let { (it as Map<*, *>)["success"] })
        // A null predictor and an unloaded one both count as released.
        assertFalse(engine.predictor?.isLoaded ?: false)
        assertTrue((doOcr()["ocrText"] as String).contains("SCAN TEST"))
        // getInstance() without a context hands out a new object, so release dropped the old
        // engine.
        assertTrue(OcrPredictor.getInstance() !== engine)
    }

    @Test
    fun eachMethodAnswersAnErrorForABadArgument() {
        for (method in listOf("doOCR", "preAnalyze")) {
            // The JSON has no "path" key.
            assertEquals(false, call(method, """{"name":"x.png"}""")["success"])
        }
        // x0 is a string where a number is needed.
        assertEquals(false, call("getTextFromBlocks", """{"items":[{"x0":"left"}]}""")["success"])
    }
}
