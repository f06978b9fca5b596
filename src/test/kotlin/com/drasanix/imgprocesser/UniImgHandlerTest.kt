/*
 * Runs the image handler module through Host under Robolectric on small generated images and
 * checks each output by decoding it and sampling pixels. img writes the inputs to a cache folder:
 * it fills white, lets a lambda draw on a canvas and compresses to PNG or JPEG. noisy makes images
 * that are hard to compress, and page makes shaded paper with dark strokes. Every call expects one
 * reply message, and out() asserts success before decoding resPath. The last test calls
 * ImgHandler's companion functions directly.
 */
package com.drasanix.imgprocesser

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.exifinterface.media.ExifInterface
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class UniImgHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val m = host.module(UniImgHandler::class.java)
    /**
     * Inputs go here; outputs are read from wherever resPath points.
     */
    private val dir = File(app.cacheDir, "in").apply { mkdirs() }

    /**
     * The PNG default keeps exact colours; JPEG callers pick the quality q.
     */
    private fun img(name: String, w: Int, h: Int, fmt: CompressFormat = CompressFormat.PNG, q: Int = 100, draw: (Canvas) -> Unit = {}): String {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        draw(Canvas(b))
        val f = File(dir, name)
        f.outputStream().use { b.compress(fmt, q, it) }
        return f.path
    }

    private fun paint(c: Int) = Paint().apply { color = c }
    private fun call(method: String, json: String) = host.call(m, method, json).single().data as Map<*, *>
    private fun decode(path: Any?) = BitmapFactory.decodeFile((path as String).removePrefix("file://"))!!
    private fun out(r: Map<*, *>): Bitmap {
        assertEquals(r.toString(), true, r["success"])
        return decode(r["resPath"])
    }
    /**
     * Average of the three channels: 0 for black, 255 for white.
     */
    private fun lum(c: Int) = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3
    /**
     * Treats a pixel as gray when its channels differ by at most 3, leaving room for rounding in
     * conversion.
     */
    private fun isGray(c: Int) = abs(Color.red(c) - Color.green(c)) <= 3 && abs(Color.green(c) - Color.blue(c)) <= 3

    /** A page: white with a dark band of "text" strokes and shading growing to the right. */
    private fun page(name: String) = img(name, 120, 80) { c ->
        for (x in 0 until 120) c.drawRect(x.toFloat(), 0f, x + 1f, 80f, paint(Color.rgb(230 - x / 2, 225 - x / 2, 200 - x / 2)))
        // Strokes are 3 wide every 8 pixels from x = 10 to 109 and cover rows 30 to 49, so x = 107
        // lies on a stroke and x = 114 on paper; the shading puts x = 115 at rgb(173, 168, 143).
        for (x in 10 until 110 step 8) c.drawRect(x.toFloat(), 30f, x + 3f, 50f, paint(Color.rgb(20, 20, 30)))
    }

    @Test
    fun imgCombinePlacesScaledImagesOnAWhiteCanvas() {
        val red = img("red.png", 10, 10) { it.drawColor(Color.RED) }
        val r = call("imgCombine", """{"outWidth":100,"outHeight":60,"quality":90,"images":[{"path":"file://$red","width":40,"height":20,"centerX":30,"centerY":30,"rotate":90}]}""")
        val b = out(r)
        assertEquals(100 to 60, b.width to b.height)
        // rotated by 90 the 40x20 block stands 20 wide and 40 high around (30,30)
        assertTrue(Color.red(b.getPixel(30, 45)) > 200 && Color.green(b.getPixel(30, 45)) < 60)
        // The red box then spans x 20 to 40 and y 10 to 50, so (30,45) above is red and (45,30)
        // falls on the white canvas; an empty images list fails.
        assertTrue(lum(b.getPixel(45, 30)) > 250)
        assertEquals(false, call("imgCombine", """{"images":[]}""")["success"])
    }

    @Test
    fun hiddenMarkWrittenByMarkTextIsReadBackByDetectHiddenWM() {
        val src = page("hidden.png")
        // markType 2 writes the hidden mark; the result is a .jpg, and the mixed non-ASCII and
        // ASCII text must read back unchanged.
        val r = call("markText", """{"path":"$src","text":"知字 mark 42","markType":2}""")
        assertTrue(File((r["resPath"] as String).removePrefix("file://")).name.endsWith(".jpg"))
        out(r)
        assertEquals("知字 mark 42", call("detectHiddenWM", """{"path":"${r["resPath"]}"}""")["text"])
        // an unmarked image has nothing to find
        assertEquals(false, call("detectHiddenWM", """{"path":"$src"}""")["success"])
    }

    @Test
    fun markTextDrawsASingleMarkAtItsPositionOrTilesIt() {
        val src = img("plain.png", 200, 200)
        // position 4 is expected to put one mark inside the top-left 100x100 quarter, leaving the
        // bottom-right quarter untouched.
        val single = out(call("markText", """{"path":"$src","text":"WWWW","textSize":30,"position":4,"quality":100}"""))
        // True when any pixel of the 100x100 square from (x0,y0) is darker than 200.
        fun changed(b: Bitmap, x0: Int, y0: Int) = (x0 until x0 + 100).any { x -> (y0 until y0 + 100).any { y -> lum(b.getPixel(x, y)) < 200 } }
        assertTrue(changed(single, 0, 0))
        assertTrue(!changed(single, 100, 100))
        // markType 1 repeats the mark, so several quarters change.
        val tiled = out(call("markText", """{"path":"$src","text":"WWWW","textSize":30,"markType":1,"quality":100}"""))
        assertTrue(changed(tiled, 0, 0) && changed(tiled, 100, 100) && changed(tiled, 0, 100))
        // outWidth and outHeight set the output size, here 50x40 from a 200x200 source.
        val sized = out(call("markText", """{"path":"$src","text":"x","outWidth":50,"outHeight":40}"""))
        assertEquals(50 to 40, sized.width to sized.height)
    }

    @Test
    fun drawOnBitmapDrawsEachItemInItsRectangle() {
        val base = img("base.png", 100, 100)
        val red = img("dot.png", 10, 10) { it.drawColor(Color.RED) }
        // The red dot is scaled into the 20x20 rectangle at (50,50), covering 50 to 69 on both
        // axes; (45,45) and (75,75) lie just outside. Without items, the call fails.
        val r = call("drawOnBitmap", """{"path":"$base","quality":100,"items":[{"imgPath":"file://$red","x":50,"y":50,"width":20,"height":20}]}""")
        val b = out(r)
        assertEquals(100, r["width"])
        assertTrue(Color.green(b.getPixel(60, 60)) < 60 && Color.green(b.getPixel(68, 68)) < 60)
        assertTrue(lum(b.getPixel(45, 45)) > 240 && lum(b.getPixel(75, 75)) > 240)
        assertEquals(false, call("drawOnBitmap", """{"path":"$base"}""")["success"])
    }

    @Test
    fun quadCropWarpsTheQuadToAnUprightRectangle() {
        val src = img("quad.png", 200, 200) { c ->
            c.drawColor(Color.rgb(30, 30, 30))
            // Each side of this quad is sqrt(120^2 + 40^2), about 126.5, so the upright crop
            // should be near 126x126 and white throughout.
            c.drawPath(Path().apply { moveTo(60f, 20f); lineTo(180f, 60f); lineTo(140f, 180f); lineTo(20f, 140f); close() }, paint(Color.WHITE))
        }
        val r = call("quadCrop", """{"path":"$src","points":[{"x":60,"y":20},{"x":180,"y":60},{"x":140,"y":180},{"x":20,"y":140}]}""")
        val b = out(r)
        assertTrue(abs(b.width - 126) <= 2 && abs(b.height - 126) <= 2)
        for ((x, y) in listOf(10 to 10, 60 to 60, 115 to 115, 10 to 115)) assertTrue(lum(b.getPixel(x, y)) > 230)
        // degree rotates the crop too
        val rotated = out(call("quadCrop", """{"path":"$src","degree":90,"points":[{"x":0,"y":0},{"x":199,"y":0},{"x":199,"y":99},{"x":0,"y":99}]}"""))
        assertEquals(99 to 199, rotated.width to rotated.height)
    }

    /**
     * Draws 3000 circles of random colour and radius 2 to 7 with seed 7, so hi and lo hold the
     * same picture and differ only in JPEG quality q.
     */
    private fun noisy(name: String, w: Int, h: Int, q: Int): String {
        val rnd = java.util.Random(7)
        return img(name, w, h, CompressFormat.JPEG, q) { c ->
            for (i in 0 until 3000) c.drawCircle(rnd.nextInt(w).toFloat(), rnd.nextInt(h).toFloat(), 2f + rnd.nextInt(6), paint(rnd.nextInt() or 0xFF000000.toInt()))
        }
    }

    @Test
    fun smartCompressWritesSmallerImagesAndTakesAnyNumericDensity() {
        val a = noisy("a.jpg", 300, 200, 95)
        val b = noisy("b.jpg", 200, 300, 95)
        // EXIF orientation 6 and a make on the first input must be copied into its compressed
        // output.
        ExifInterface(a).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); setAttribute(ExifInterface.TAG_MAKE, "Cam") }.saveAttributes()
        val r = call("smartCompress", """{"quality":40,"images":[{"path":"file://$a","density":2},{"path":"$b","density":1.5}]}""")
        assertEquals(true, r["success"])
        for (item in r["images"] as List<*>) {
            item as Map<*, *>
            assertEquals(null, item["error"])
            val o = decode(item["outImg"])
            assertEquals(item["outWidth"], o.width)
            // Sizes come back as Long, and every output must be smaller than its input.
            assertTrue((item["outSize"] as Long) < (item["size"] as Long))
        }
        val kept = ExifInterface(((r["images"] as List<*>)[0] as Map<*, *>)["outImg"].toString().removePrefix("file://"))
        assertEquals("6" to "Cam", kept.getAttribute(ExifInterface.TAG_ORIENTATION) to kept.getAttribute(ExifInterface.TAG_MAKE))
        // With mode 2, the reply reports the asked quality of 50; an empty images list fails.
        val fixed = (call("smartCompress", """{"mode":2,"quality":50,"images":[{"path":"$a"}]}""")["images"] as List<*>)[0] as Map<*, *>
        assertEquals(50, fixed["quality"])
        assertEquals(false, call("smartCompress", """{"images":[]}""")["success"])
    }

    @Test
    fun cpsQualitiesEstimatesHigherForABetterJpeg() {
        val hi = noisy("hi.jpg", 300, 300, 95)
        val lo = noisy("lo.jpg", 300, 300, 40)
        val q = call("cpsQualities", """{"images":["$hi","file://$lo"]}""")["qualities"] as Map<*, *>
        assertTrue(q.toString(), (q[hi] as Int) > (q["file://$lo"] as Int))
    }

    @Test
    fun longConcatStacksAtTheMeanWidthWithMargins() {
        val a = img("s1.png", 100, 50) { it.drawColor(Color.RED) }
        val b = img("s2.png", 100, 80) { it.drawColor(Color.BLUE) }
        // Both inputs are 100 wide, so the mean width is 100 and nothing is scaled; 50 + 10 margin
        // + 80 gives 140, with the margin only between the images.
        val r = call("longConcat", """{"paths":["file://$a","$b"],"margin":10}""")
        val o = out(r)
        assertEquals(100 to 140, o.width to o.height)
        assertEquals(140, r["imgHeight"])
        // (50,55) falls in the white gap at rows 50 to 59, and (50,100) in the blue image, which
        // starts at row 60.
        assertTrue(lum(o.getPixel(50, 55)) > 240 && Color.blue(o.getPixel(50, 100)) > 200)
        assertEquals(false, call("longConcat", """{"paths":[]}""")["success"])
    }

    @Test
    fun markWithBtmAppendsTheMarkScaledToTheWidth() {
        val src = img("photo.png", 100, 100) { it.drawColor(Color.GREEN) }
        val mark = img("band.png", 50, 10) { it.drawColor(Color.rgb(200, 200, 255)) }
        // The 50x10 mark is scaled to the photo's width of 100, so it is 20 high, and added below
        // the photo: 100x120 in all, with (2,118) in its pale blue band.
        val r = call("markWithBtm", """{"path":"$src","markImg":"file://$mark","markText":"app"}""")
        val o = out(r)
        assertEquals(100 to 120, o.width to o.height)
        assertTrue(Color.blue(o.getPixel(2, 118)) > 240 && Color.red(o.getPixel(2, 118)) < 220)
        // Without markImg, markWithBtm fails.
        assertEquals(false, call("markWithBtm", """{"path":"$src"}""")["success"])
    }

    @Test
    fun miniFiltersWritesSevenDistinctPreviewsAtMaxSize() {
        val src = page("big.png")
        // maxSize 60 scales the 120x80 page so its longer side is 60, giving 60x40 for every
        // preview; seven distinct paths mean each filter writes its own file.
        val r = call("miniFilters", """{"path":"$src","maxSize":60}""")
        val names = listOf("smart", "bright", "sharpen", "gray", "soft_binary", "binary", "save_ink")
        assertEquals(7, names.map { r["${it}_preview"] }.toSet().size)
        for (n in names) {
            val b = decode(r["${n}_preview"])
            assertEquals(60 to 40, b.width to b.height)
        }
        assertTrue(isGray(decode(r["gray_preview"]).getPixel(5, 5)))
    }

    @Test
    fun resizeGivesTheAskedSize() {
        val src = img("small.jpg", 40, 30, CompressFormat.JPEG)
        // Both modes must stretch 40x30 to exactly 80x20, even though the aspect changes; a
        // missing outHeight fails.
        for (mode in listOf("cv_best", "fast")) {
            val r = call("resize", """{"path":"$src","outWidth":80,"outHeight":20,"mode":"$mode"}""")
            assertEquals(80 to 20, out(r).let { it.width to it.height })
        }
        assertEquals(false, call("resize", """{"path":"$src","outWidth":80}""")["success"])
    }

    @Test
    fun rotateSwapsTheSidesAndTurnsClockwise() {
        // The red square fills the left half of the 40x20 image; turned clockwise by 90, that half
        // becomes the top of the 20x40 result, so (10,5) is red and (10,35) white.
        val src = img("wide.png", 40, 20) { it.drawRect(0f, 0f, 20f, 20f, paint(Color.RED)) }
        val o = out(call("rotate", """{"path":"$src","degree":90}"""))
        assertEquals(20 to 40, o.width to o.height)
        assertTrue(Color.green(o.getPixel(10, 5)) < 60 && lum(o.getPixel(10, 35)) > 240)
        assertEquals(false, call("rotate", """{}""")["success"])
    }

    @Test
    fun setImgBarChangesBrightnessAndContrast() {
        // The left half is 150 and the right half 100, a gap of 50: bright 1 must lift the right
        // half above 110, and contrast 80 must widen the gap past 70.
        val src = img("mid.png", 20, 20) { c -> c.drawColor(Color.rgb(100, 100, 100)); c.drawRect(0f, 0f, 10f, 20f, paint(Color.rgb(150, 150, 150))) }
        val bright = out(call("setImgBar", """{"path":"$src","bright":1}"""))
        assertTrue(lum(bright.getPixel(15, 10)) > 110)
        val contrast = out(call("setImgBar", """{"path":"$src","contrast":80}"""))
        assertTrue(lum(contrast.getPixel(5, 10)) - lum(contrast.getPixel(15, 10)) > 70)
    }

    @Test
    fun applyFilterChangesThePixelsAsEachFilterSays() {
        val src = page("doc.png")
        val input = decode(src)
        fun f(name: String) = out(call("applyFilter", """{"path":"$src","name":"$name"}"""))
        val gray = f("gray")
        // Every 7th pixel of row 10 must have near-equal channels after gray.
        assertTrue((0 until 120 step 7).all { isGray(gray.getPixel(it, 10)) })
        // binary on paper lit unevenly (235 on the left falling to 110 on the right): the paper
        // stays white on both sides, the strokes black
        val dim = img("dim.png", 120, 80) { c ->
            for (x in 0 until 120) c.drawRect(x.toFloat(), 0f, x + 1f, 80f, paint(Color.rgb(235 - x * 125 / 119, 235 - x * 125 / 119, 235 - x * 125 / 119)))
            // The shading above falls from 235 at x = 0 to 235 - 119 * 125 / 119 = 110 at x = 119
            // in integer steps; the strokes match page()'s.
            for (x in 10 until 110 step 8) c.drawRect(x.toFloat(), 30f, x + 3f, 50f, paint(Color.rgb(20, 20, 30)))
        }
        val binary = out(call("applyFilter", """{"path":"$dim","name":"binary"}"""))
        // Row 40 crosses strokes and gaps, and every pixel must be near black or near white, with
        // nothing in between.
        assertTrue((0 until 120).all { lum(binary.getPixel(it, 40)).let { v -> v < 30 || v > 225 } })
        assertTrue((0 until 120).all { lum(binary.getPixel(it, 10)) > 225 && lum(binary.getPixel(it, 70)) > 225 })
        // x = 11 and 107 lie on strokes; x = 114 is on the paper between the last stroke and the
        // edge.
        assertTrue(lum(binary.getPixel(11, 40)) < 30 && lum(binary.getPixel(107, 40)) < 30 && lum(binary.getPixel(114, 40)) > 225)
        for (n in listOf("soft_binary", "save_ink", "smart")) {
            val b = f(n)
            // the shaded paper comes out (near) white, the strokes stay dark
            assertTrue(n, lum(b.getPixel(115, 10)) > lum(input.getPixel(115, 10)) + 20)
            // The input at (115,10) averages (173 + 168 + 143) / 3 = 161, so the check above needs
            // more than 181; x = 107 on row 40 is a stroke.
            assertTrue(n, lum(b.getPixel(107, 40)) < 80)
        }
        // bright lifts the paper; contrast lifts the paper and darkens the strokes
        assertTrue(lum(f("bright").getPixel(115, 10)) > lum(input.getPixel(115, 10)) + 15)
        val con = f("contrast")
        // The input at (5,10) is rgb(228, 223, 198), averaging 216, so contrast must give more
        // than 231 there.
        assertTrue(lum(con.getPixel(5, 10)) > lum(input.getPixel(5, 10)) + 15 && lum(con.getPixel(107, 40)) < lum(input.getPixel(107, 40)))
        val sharp = f("sharpen")
        // x = 9 is paper and x = 10 the first stroke column, so sharpening must widen the step
        // between them.
        assertTrue(lum(sharp.getPixel(9, 40)) - lum(sharp.getPixel(10, 40)) > lum(input.getPixel(9, 40)) - lum(input.getPixel(10, 40)))
        // An unknown filter name fails.
        assertEquals(false, call("applyFilter", """{"path":"$src","name":"blur"}""")["success"])
    }

    @Test
    fun toFormatWritesTheAskedFormat() {
        val src = img("conv.png", 30, 30) { it.drawColor(Color.BLUE) }
        val r = call("toFormat", """{"path":"$src","format":"webp"}""")
        val bytes = File((r["resPath"] as String).removePrefix("file://")).readBytes()
        // A WebP file is a RIFF container whose bytes 8 to 11 read WEBP; a JPEG starts with FF D8,
        // checked at byte 1.
        assertEquals("WEBP", String(bytes, 8, 4))
        assertTrue(Color.blue(out(r).getPixel(15, 15)) > 200)
        val jpg = File((call("toFormat", """{"path":"$src","format":"jpg"}""")["resPath"] as String).removePrefix("file://")).readBytes()
        assertEquals(0xD8, jpg[1].toInt() and 0xFF)
        // bmp is not an accepted format.
        assertEquals(false, call("toFormat", """{"path":"$src","format":"bmp"}""")["success"])
    }

    @Test
    fun buildQrCodeWritesAReadableBlackAndWhiteCode() {
        val r = call("buildQrCode", """{"text":"二维码测试 hello","width":200,"height":200,"margin":2,"quality":100}""")
        val b = out(r)
        assertEquals(200, r["width"])
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        // Fewer than 2% of pixels may fall in the middle gray range 60 to 195, so the code is
        // drawn near pure black and white.
        assertTrue(px.count { lum(it) in 60..195 } < px.size / 50)
        // ZXing reads the pixels back and must return the text, non-ASCII characters included.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
        assertEquals("二维码测试 hello", text)
        // Without text, buildQrCode fails.
        assertEquals(false, call("buildQrCode", """{"width":100}""")["success"])
    }

    @Test
    fun jobsWithoutTheirInputAnswerAnError() {
        for (method in listOf("markText", "miniFilters", "setImgBar", "detectHiddenWM", "applyFilter", "quadCrop")) {
            // The path names no file; name is sent so that applyFilter lacks only its input, and
            // each reply must carry a non-empty errMsg.
            val r = call(method, """{"path":"${dir.path}/none.png","name":"gray"}""")
            assertEquals(method, false, r["success"])
            assertTrue(method, (r["errMsg"] as String).isNotEmpty())
        }
        assertEquals(false, call("cpsQualities", """{"images":[]}""")["success"])
    }

    @Test
    fun companionCompressAndQualityEstimates() {
        val bmp = decode(noisy("c.jpg", 200, 200, 95))
        val info = mutableMapOf<String, Any?>()
        val bytes = java.io.ByteArrayOutputStream()
        // Writes bmp to bytes, filling info with what the compression reports; the bytes must
        // decode back to a bitmap.
        ImgHandler.compressBitmap(bmp, 150f, bytes, 2, info)
        // the quality reported is the one used, at most 100
        assertEquals(100, info["quality"])
        assertTrue(BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size()) != null)
        // calcQuality interpolates between table rows, and small offsets stay finite
        val q50 = ImgHandler.calcQuality(100000, 50)
        val q52 = ImgHandler.calcQuality(100000, 52)
        // At one size, a larger second argument gives a lower result: 50 above 52 above 55.
        assertTrue("$q50 $q52", q52 < q50 && q52 > ImgHandler.calcQuality(100000, 55))
        // A small second argument such as 3 must still give a bounded value.
        assertTrue(ImgHandler.calcQuality(100000, 3) < 1e9)
        // The 200x200 source gets mark at text size 20, with mode and position from value 0; some
        // pixel in the box around the centre (100,100) must change.
        val wm = ImgHandler.addWatermark(app, bmp, "mark", 20f, ImgHandler.WmMode.fromValue(0), ImgHandler.WMPos.fromValue(0), null)!!
        assertTrue((80..120).any { x -> (92..108).any { y -> wm.getPixel(x, y) != bmp.getPixel(x, y) } })
    }
}
