/*
 * Runs the debug screens under Robolectric the way a user would. Buttons are tapped by view id
 * name, and the file picker is answered with a chosen path. Results are read from toasts, shown
 * bitmaps, view text and started intents. Background work is awaited by idling the main looper
 * until a matching toast or text appears, within 60 s. Inputs are drawn bitmaps, assets shipped
 * with the app and a PDF built in a test.
 */
package com.drasanix.zhizidoc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.drasanix.docprev.FilePreview
import com.drasanix.unibase.AdrUtils
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import host.Device
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The debug screens as the start command drives them: clicks by view id, pickers answered. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // the device as the app starts on it (content providers, a fresh FileProvider cache)
        Host(app)
    }

    /**
     * setup() takes the activity through create, start and resume, so views are laid out and can
     * be tapped.
     */
    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /**
     * Fails with the id as message when no view with that id was tapped.
     */
    private fun click(activity: Activity, id: String) = assertTrue(id, Device.tap(activity, id))

    /** Runs the main looper until the background work has shown its toast. */
    private fun awaitToast(prefix: String): String {
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            Device.idle()
            ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith(prefix) }?.let { return it }
        }
        throw AssertionError("no toast $prefix, last: ${ShadowToast.getTextOfLatestToast()}")
    }

    /**
     * The next activity started for a result must be the file chooser. It is answered with
     * RESULT_OK and a one-path "respond" list. Idling afterwards runs the work the result handler
     * posts.
     */
    private fun pick(activity: Activity, path: String) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(com.elrovex.choosefiles.MainActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("respond", arrayListOf(path)))
        Device.idle()
    }

    private fun shown(view: ImageView): Bitmap = (view.drawable as BitmapDrawable).bitmap

    /**
     * Scans the whole bitmap for an exact colour match.
     */
    private fun hasPixel(bmp: Bitmap, color: Int) =
        (0 until bmp.height).any { y -> (0 until bmp.width).any { bmp.getPixel(it, y) == color } }

    @Test
    fun launcherOpensTheOtherScreens() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = start(MainActivity::class.java)
        // Each button starts its screen, and the started intents are taken in click order.
        for ((id, screen) in listOf("testImgHandle" to ImgTest::class.java, "testYolo" to PageDtImage::class.java,
                "openUniapp" to MainPandora::class.java)) {
            click(main, id)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun previewLocalPreviewsAShippedAssetAndWarnsOfAMissingOne() {
        val main = start(MainActivity::class.java)
        // The field picks the asset test.<type>. A pdf asset exists and is handed over as a
        // non-empty file.
        main.findViewById<TextView>(R.id.localType).text = "pdf"
        click(main, "previewLocal")
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(FilePreview::class.java.name, preview.component!!.className)
        assertTrue(File(preview.getStringExtra("filePath")!!).length() > 0)
        main.findViewById<TextView>(R.id.localType).text = "xyz"
        click(main, "previewLocal")
        // No asset test.xyz exists, so the toast names the missing file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("test.xyz"))
    }

    @Test
    fun testPdfCompressSavesASmallerPdfOfTheSelectedOne() {
        val main = start(MainActivity::class.java)
        click(main, "testPdfCompress")
        // With the level field as the layout leaves it, the first click stops at the quality
        // check.
        assertEquals("quality must be 1-100", ShadowToast.getTextOfLatestToast())
        val pdf = AdrUtils.getAssetFile(main, "test.pdf")
        click(main, "selectFile")
        pick(main, pdf.absolutePath)
        main.findViewById<TextView>(R.id.cpsLevel).text = "30"
        // The output folder is listed before and after. The one new file is the compressed copy.
        val before = AdrUtils.createOutputFile(main, ext = ".pdf").parentFile!!.listFiles().orEmpty().toSet()
        click(main, "testPdfCompress")
        assertEquals("compress complete: 30", awaitToast("compress complete"))
        val saved = AdrUtils.createOutputFile(main, ext = ".pdf").parentFile!!.listFiles()!!.single { it !in before }
        // The copy is non-empty and strictly smaller than the source.
        assertTrue(saved.length() in 1 until pdf.length())
        click(main, "shareCompressed")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)
    }

    /** ImgTest with a picked image of two text lines on paper of the given grey. */
    private fun imgTestWithLines(paper: Int = Color.WHITE): ImgTest {
        // Always writes lines.png. The two 72 px lines have baselines at y=150 and y=300 on paper
        // of the given colour.
        val file = File(app.cacheDir, "lines.png")
        val lines = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(paper)
            val paint = Paint().apply { textSize = 72f; color = Color.BLACK; isAntiAlias = true }
            canvas.drawText("HELLO 2026", 60f, 150f, paint)
            canvas.drawText("SCAN TEST", 60f, 300f, paint)
        }
        file.outputStream().use { lines.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screen = start(ImgTest::class.java)
        click(screen, "selImg")
        pick(screen, file.absolutePath)
        return screen
    }

    @Test
    fun imgTestRotatesThePickedImageAndDrawsTheOcrBoxes() {
        val screen = imgTestWithLines()
        click(screen, "rotate")
        // One quarter turn swaps 800x400 to 400x800. Four turns in all bring the image back
        // upright before the OCR.
        assertEquals(400 to 800, shown(screen.binding.image1).let { it.width to it.height })
        click(screen, "rotate")
        click(screen, "rotate")
        click(screen, "rotate")
        screen.findViewById<TextView>(R.id.ocrSideLen).text = "960"
        click(screen, "doOcr")
        awaitToast("ocr complete")
        val drawn = shown(screen.binding.image1)
        // Anti-aliased black text on white gives only greys, so a pixel of this blue can only come
        // from a drawn box.
        assertTrue(hasPixel(drawn, Color.parseColor("#3B85F5")))
    }

    @Test
    fun imgTestMarksFiltersCompressesAndAnalyzesThePickedImage() {
        val screen = imgTestWithLines(Color.rgb(200, 200, 200))
        click(screen, "markText")
        assertEquals("markText success", ShadowToast.getTextOfLatestToast())
        // markText shows a new bitmap, not the picked one.
        assertTrue(shown(screen.binding.image1) !== screen.image)
        click(screen, "filterbtn")
        // The grey paper at (700, 350), below and right of the text, becomes pure white. A point
        // in the first letter stays dark.
        assertEquals(255, Color.red(screen.image!!.getPixel(700, 350)))
        assertTrue(Color.red(screen.image!!.getPixel(70, 100)) < 100)
        ShadowLog.clear()
        click(screen, "btnCompress")
        // The test expects exactly 20 "quality: " log lines from one compress.
        assertEquals(20, ShadowLog.getLogs().count { it.msg.startsWith("quality: ") })
        click(screen, "analyzeStruct")
        // Plain text lines are reported as having no table.
        assertTrue(awaitToast("shot: ").endsWith("table: false"))
    }

    @Test
    fun imgTestBeforeAnImageIsPickedIgnoresItsToolsAndHintsAtABadSideLength() {
        val screen = start(ImgTest::class.java)
        screen.findViewById<SeekBar>(R.id.brightSel).progress = 150
        screen.findViewById<SeekBar>(R.id.contrastSel).progress = 30
        // Without an image these tools do nothing, and the test only needs them not to fail.
        for (id in listOf("filterbtn", "markText", "doOcr", "analyzeStruct")) click(screen, id)
        val view = screen.binding.image1
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        // 400 ms outlasts the double-tap timeout, so the single tap is delivered and can be
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(0, screen.points.size)
        val picked = imgTestWithLines()
        // An empty side length stops doOcr with a hint before any work.
        picked.findViewById<TextView>(R.id.ocrSideLen).text = ""
        click(picked, "doOcr")
        assertEquals("side length must be a number", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imgTestCropsAtTheFourPointsTappedOnTheImage() {
        val screen = imgTestWithLines()
        val view = screen.binding.image1
        click(screen, "quadCrop")
        assertEquals("4 points required, current: 0", ShadowToast.getTextOfLatestToast())
        // Taps at 10% and 90% of the view's measured size go clockwise from top-left.
        for ((fx, fy) in listOf(0.1f to 0.1f, 0.9f to 0.1f, 0.9f to 0.9f, 0.1f to 0.9f)) {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fx * view.measuredWidth, fy * view.measuredHeight, 0))
            }
            // past the double-tap timeout, so each tap is a single one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        assertEquals(4, screen.points.size)
        assertEquals("you can crop now", ShadowToast.getTextOfLatestToast())
        click(screen, "quadCrop")
        val cropped = shown(view)
        // The taps span 80% of each side, so on the 800x400 image the crop is about 640x320.
        assertTrue(cropped.width in 600..680 && cropped.height in 300..340)
    }

    @Test
    fun pdf2imgsShowsTheSelectedPdfsPagesAt750Wide() {
        val main = start(MainActivity::class.java)
        click(main, "pdf2imgs")
        assertEquals("please select file first", ShadowToast.getTextOfLatestToast())
        // a file that isn't a PDF, then one that can't be read
        for (path in listOf(File(app.cacheDir, "a.txt").apply { writeText("not a pdf") }.path, "/none/b.pdf")) {
            click(main, "selectFile")
            pick(main, path)
            click(main, "pdf2imgs")
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("pdf2imgs fail"))
        }
        click(main, "selectFile")
        pick(main, AdrUtils.getAssetFile(main, "test.pdf").absolutePath)
        click(main, "pdf2imgs")
        val page = shown(main.findViewById(R.id.testImg))
        assertEquals(750, page.width)
        // Every fourth pixel is sampled for dark content, so a blank white page fails.
        assertTrue((0 until page.height step 4).any { y -> (0 until 750 step 4).any { Color.red(page.getPixel(it, y)) < 128 } })
    }

    @Test
    fun memoryProbeReportsTheSizeWhoseBitmapFails() {
        val main = start(MainActivity::class.java)
        click(main, "pdfother")
        // The toast names the bitmap size at which allocation failed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("bitmap limit: "))
    }

    @Test
    fun testPdfCompressOfAnUndecodableImageToastsFailAndSavesNothing() {
        val bad = File(app.cacheDir, "bad.pdf")
        PDDocument().use { d ->
            val page = PDPage().also { d.addPage(it) }
            // a JPEG stream of bytes that no decoder reads
            val junk = ByteArray(4000) { it.toByte() }.inputStream()
            val img = PDImageXObject(d, junk, COSName.DCT_DECODE, 400, 400, 8, PDDeviceRGB.INSTANCE)
            PDPageContentStream(d, page).use { it.drawImage(img, 0f, 0f, 400f, 400f) }
            d.save(bad)
        }
        val main = start(MainActivity::class.java)
        click(main, "selectFile")
        pick(main, bad.absolutePath)
        main.findViewById<TextView>(R.id.cpsLevel).text = "30"
        val dir = AdrUtils.createOutputFile(main, ext = ".pdf").parentFile!!
        val before = dir.listFiles().orEmpty().toSet()
        click(main, "testPdfCompress")
        // The prefix matches both outcomes, and the outcome must be a failure.
        assertTrue(awaitToast("compress ").startsWith("compress fail"))
        // Idling once more lets any late save appear before the folder is compared.
        Device.idle()
        assertEquals(before, dir.listFiles().orEmpty().toSet())
    }

    @Test
    fun pageDtImageDrawsTheDetectedPageOnBothViewsAndRecordsItsName() {
        val screen = start(PageDtImage::class.java)
        click(screen, "pribtn")
        val until = System.currentTimeMillis() + 60_000
        // timeText2 is filled last, so an empty text means the work is still running.
        while (screen.binding.timeText2.text.isEmpty() && System.currentTimeMillis() < until) {
            Device.idle()
        }
        assertTrue(screen.binding.timeText.text.startsWith("detect 1 boxs"))
        // Both the detect and the predict results report exactly one box.
        assertTrue(screen.binding.timeText2.text.startsWith("predict box complete: 1"))
        for (view in listOf(screen.binding.imageView1, screen.binding.imageView2)) {
            // Both views show the page outline in red.
            assertTrue(hasPixel(shown(view), Color.RED))
        }
        click(screen, "record")
        // record appends the current image name as the last log line.
        assertTrue(screen.binding.logText.text.endsWith("\n" + screen.imgName!!))
    }
}
