/*
 * Checks page-corner detection on a synthetic page: a white quadrilateral on a dark background.
 * The page goes to the UniPageDtr module, to the UniImgHandler quad crop, to both YoloPageDetector
 * classes and to PGPredictor. Corners found must lie within 8 px of the drawn ones, in the same
 * TL, TR, BR, BL order. The tests also cover polygon NMS and that released detectors refuse work.
 * Last, PGPredictor must finish requests queued before onDestory.
 */
package com.drasanix.pagedt

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.os.Looper
import com.drasanix.imgprocesser.UniImgHandler
import com.drasanix.liteocr.OcrListeners
import com.drasanix.liteocr.pgdt.PGPredictor
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
class UniPageDtrTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val dtr = host.module(UniPageDtr::class.java)
    /**
     * The quadrilateral is skewed, so an axis-aligned box misses by far more than the tolerance.
     * Its left edge is x=110, yet the top-left corner is at x=130.
     */
    private val corners = listOf(Point(130, 70), Point(520, 100), Point(500, 420), Point(110, 390))

    /** A white quadrilateral (corners TL, TR, BR, BL) on a dark background. */
    private fun page(): Bitmap {
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.rgb(40, 40, 50))
        val path = Path().apply {
            moveTo(corners[0].x.toFloat(), corners[0].y.toFloat())
            corners.drop(1).forEach { lineTo(it.x.toFloat(), it.y.toFloat()) }
            close()
        }
        c.drawPath(path, Paint().apply { color = Color.WHITE })
        return bmp
    }

    /**
     * Always writes page.png, replacing the previous page.
     */
    private fun save(bmp: Bitmap) = File(app.cacheDir, "page.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /**
     * Corners are compared pairwise by position in the list, so the right points in another order
     * still fail. Distance is Euclidean.
     */
    private fun assertNear(points: List<Point>, tol: Double) {
        assertEquals(4, points.size)
        points.zip(corners).forEach { (p, q) -> assertTrue("$p vs $q", hypot((p.x - q.x).toDouble(), (p.y - q.y).toDouble()) < tol) }
    }

    @Test
    fun findCoordReturnsThePagesCorners() {
        val out = host.call(dtr, "findCoord", """{"path":"${save(page()).path}"}""").single().data as Map<*, *>
        assertEquals(true, out["success"])
        val box = (out["boxs"] as List<*>).single() as PolygonBox
        assertNear(box.points, 8.0)
    }

    @Test
    fun findCoordAnswersAnErrorWithoutAPath() {
        val out = host.call(dtr, "findCoord", "{}").first().data as Map<*, *>
        assertEquals(false, out["success"])
    }

    @Test
    fun quadCropWithoutPointsCropsTheDetectedPage() {
        // Without "points" in the JSON, the crop corners come from detecting the page.
        val out = host.call(host.module(UniImgHandler::class.java), "quadCrop", """{"path":"${save(page()).path}"}""").single().data as Map<*, *>
        assertEquals(true, out["success"])
        @Suppress("UNCHECKED_CAST")
        assertNear(out["points"] as List<Point>, 8.0)
        // the crop is the page: about its sides long, white inside
        val bm = BitmapFactory.decodeFile((out["resPath"] as String).removePrefix("file://"))
        // The expected sizes are the drawn side lengths. The top side is hypot(390, 30) ≈ 391 and
        // the right side is hypot(20, 320) ≈ 321.
        assertTrue("${bm.width}x${bm.height}", abs(bm.width - 391) < 12 && abs(bm.height - 321) < 12)
        // The samples are 15 px in from two corners and at the centre. A red channel above 230 is
        // near white, while the background's red is 40.
        for ((x, y) in listOf(15 to 15, bm.width / 2 to bm.height / 2, bm.width - 15 to bm.height - 15)) {
            assertTrue(Color.red(bm.getPixel(x, y)) > 230)
        }
    }

    @Test
    fun nmsDropsABoxOverlappingAnyKeptOneAndReleasedDetectorsRefuseToRun() {
        // Builds an axis-aligned 100 by 100 square whose left edge is at x.
        fun box(conf: Float, x: Int) = PolygonBox(conf, 0, conf, listOf(Point(x, 0), Point(x + 100, 0), Point(x + 100, 100), Point(x, 100)))
        // the last two overlap each other by 90%, the top box by about 10%
        val boxes = arrayListOf(box(0.9f, 0), box(0.8f, 80), box(0.7f, 85))
        val det = yolo.detect.YoloPageDetector(app)
        val old = YoloPageDetector(app)
        // At threshold 0.4, the 0.8 box keeps its place because its IoU with the top box is
        // 2000/18000 ≈ 0.11. The 0.7 box has IoU ≈ 0.08 with the top box but 9500/10500 ≈ 0.90
        // with the 0.8 box. It drops only if every kept box is compared.
        assertEquals(listOf(0.9f, 0.8f), det.nms(boxes, 0.4f, 5).map { it.conf })
        // The two detector classes share a simple name but live in different packages, and their
        // NMS must agree.
        assertEquals(listOf(0.9f, 0.8f), old.polygonNMS(boxes, 0.4f, 5).map { it.conf })
        det.release()
        old.release()
        // After release, detect throws instead of returning boxes.
        assertThrows(Exception::class.java) { det.detect(page(), null) }
        assertThrows(Exception::class.java) { old.predictImage(page(), null) }
    }

    @Test
    fun pgPredictorFindsThePage() {
        val pg = PGPredictor(app)
        val got = mutableListOf<List<PolygonBox>>()
        val listener = object : OcrListeners.PageDetListener {
            // Only the boxes are collected; the text argument is not used.
            override fun complete(boxes: List<PolygonBox>, text: String?) { got.add(boxes) }
        }
        // Waits until n results have arrived, idling the main looper for up to 20 s.
        fun await(n: Int) {
            val end = System.currentTimeMillis() + 20000
            while (got.size < n && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        pg.predict(page(), listener)
        await(1)
        assertNear(got.single().single().points, 8.0)
        // destroyed with requests still queued: the model is freed only after they ran
        pg.predict(page(), listener)
        pg.predict(page(), listener)
        pg.onDestory()
        // Three results in all: the first request and the two queued before onDestory.
        await(3)
        got.forEach { assertNear(it.single().points, 8.0) }
    }
}
