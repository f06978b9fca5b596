package com.drasanix.docedit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.alibaba.fastjson.JSON
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UniDocEditorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val editor = host.module(UniDocEditor::class.java)

    init {
        // PDFBox needs its resources loaded from the app before it builds, saves or loads any
        // document; Kotlin runs property initialisers and init blocks in declaration order, so app
        // already exists here.
        PDFBoxResourceLoader.init(app)
    }

    /**
     * single throws unless exactly one message has kind callback, so an answer that never calls
     * back, or calls back twice, fails the test; the data is cast to a map without checks.
     */
    private fun call(method: String, json: String): Map<*, *> =
        host.call(editor, method, json).single { it.kind == "callback" }.data as Map<*, *>

    /**
     * removePrefix leaves a plain path as it is; the key is outPath by default, while img2pdf
     * answers under path.
     */
    private fun path(out: Map<*, *>, key: String = "outPath") = (out[key] as String).removePrefix("file://")

    /** A JPEG of w x h: a coloured background with a circle, or random noise for a photo. */
    private fun image(name: String, w: Int, h: Int, noise: Boolean = false): File {
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        if (noise) {
            // A fixed seed gives the same noise each run; or-ing 0xFF000000 makes every pixel
            // opaque, and random pixels compress poorly, giving a large JPEG.
            val rnd = Random(7)
            bm.setPixels(IntArray(w * h) { rnd.nextInt() or 0xFF000000.toInt() }, 0, w, 0, 0, w, h)
        } else {
            val c = Canvas(bm)
            c.drawColor(Color.rgb(200, 220, 255))
            c.drawCircle(w / 2f, h / 2f, minOf(w, h) / 3f, Paint().apply { color = Color.RED })
        }
        val f = File(app.cacheDir, name)
        FileOutputStream(f).use { bm.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return f
    }

    /** A PDF with one blank page per size; with photo, the photo is drawn small on the first page. */
    private fun pdf(name: String, vararg sizes: PDRectangle, photo: File? = null): File {
        val f = File(app.cacheDir, name)
        PDDocument().use { doc ->
            for (s in sizes) doc.addPage(PDPage(s))
            if (photo != null) {
                // JPEGFactory embeds the JPEG stream as it is, so the whole photo stays in the
                // file however small it is drawn; 300x225 keeps the 4:3 shape of a 1600x1200
                // photo.
                val img: PDImageXObject = JPEGFactory.createFromStream(doc, photo.inputStream())
                PDPageContentStream(doc, doc.getPage(0)).use { it.drawImage(img, 50f, 50f, 300f, 225f) }
            }
            doc.save(f)
        }
        return f
    }

    /**
     * Media box sizes in points, page by page, opening the file with the given password; used to
     * check page count, order and orientation of outputs.
     */
    private fun pageSizes(f: File, password: String = ""): List<Pair<Float, Float>> =
        PDDocument.load(f, password).use { d -> d.pages.map { it.mediaBox.width to it.mediaBox.height } }

    /**
     * Polls up to 600 times 50 ms apart, roughly 30 seconds plus call time, and returns the first
     * status that failed or reached progress 100; a job that never gets there throws
     * AssertionError.
     */
    private fun waitTask(token: String): Map<*, *> {
        repeat(600) {
            val s = host.call(editor, "getTaskStatus", """{"token":"$token"}""", quietMs = 0).single().data as Map<*, *>
            if (s["success"] == false || s["progress"] == 100) return s
            Thread.sleep(50)
        }
        throw AssertionError("task $token never ended")
    }

    @Test
    fun img2pdfWritesOnePagePerImageAndGetFileInfoCountsThem() {
        val a = image("a.jpg", 400, 300)
        val b = image("b.jpg", 300, 400)
        val out = call("img2pdf", """{"images":[{"imgPath":"file://${a.path}"},{"imgPath":"${b.path}"}],
            "quality":80,"pdfSetting":{"pgSize":"A4"},"outFileName":"two"}""")
        assertEquals(true, out["success"])
        val file = File(path(out, "path"))
        assertTrue(file.name.startsWith("two") && file.name.endsWith(".pdf"))
        val info = call("getFileInfo", """{"path":"${file.path}"}""")["data"] as Map<*, *>
        assertEquals(2, info["pageNumber"])
        assertEquals(false, info["editProtect"])
        val page = (info["pages"] as List<*>)[0] as Map<*, *>
        // A4 is 595.28 x 841.89 points, so 595 x 842 expects each side rounded to the nearest
        // whole point.
        assertEquals(595, page["width"])
        assertEquals(842, page["height"])
    }

    @Test
    fun img2pdfLocksWithThePasswordAndLandscapeTurnsThePage() {
        val a = image("c.jpg", 200, 100)
        // Letter is 612 x 792 points upright; horz is expected to swap them to 792 x 612. Margin
        // and page number settings are sent, but only the lock and the size are checked.
        val out = call("img2pdf", """{"images":[{"imgPath":"${a.path}"}],"pdfSetting":{"pgSize":"Letter",
            "orientation":"horz","margin":"10 20","pgNumPos":"btmRight","password":"pw"}}""")
        val file = File(path(out, "path"))
        // Loading with pw succeeds while isEncrypted stays true, so the file is locked with that
        // password.
        PDDocument.load(file, "pw").use { d ->
            assertTrue(d.isEncrypted)
            assertEquals(792f to 612f, d.getPage(0).mediaBox.let { it.width to it.height })
        }
    }

    @Test
    fun drawImgLaysTheImagesOutWithoutBitmapsInTheAnswer() {
        val a = image("d.jpg", 100, 100)
        // Two images on A5 give two pages here, one each; a marginTop of 18 is what the small
        // margin is expected to become.
        val out = call("drawImg", """{"images":[{"imgPath":"${a.path}"},{"imgPath":"${a.path}"}],
            "pdfSetting":{"pgSize":"A5","margin":"small"}}""")
        val data = out["data"] as Map<*, *>
        val pages = data["pages"] as List<*>
        assertEquals(2, pages.size)
        val page = pages[0] as Map<*, *>
        assertEquals(18f, (page["marginTop"] as Number).toFloat())
        val images = data["images"] as List<*>
        assertEquals(listOf(0, 1), images.map { (it as Map<*, *>)["pageIdx"] })
        // The layout answer must carry placement only, with no bitmap entry in the map sent back.
        assertFalse((images[0] as Map<*, *>).containsKey("bitmap"))
    }

    /** A request laid out by drawImg's layouter and by img2pdf's renderer. */
    private fun layouts(json: String): List<Img2PDFRequest> = listOf(
        JSON.parseObject(JSON.toJSONString(call("drawImg", json)["data"]), Img2PDFRequest::class.java),
        ImgRender(JSON.parseObject(json, Img2PDFRequest::class.java)).draw(true))

    @Test
    fun layoutsKeepAnAutoPageAsTheImageAndFitASizedImageToItsNewPage() {
        val land = image("l.jpg", 400, 300).path
        val tall = image("t.jpg", 300, 600).path
        // With orientation auto and no page size, the page is expected to take the 400x300 image's
        // own size, and the image to fill it.
        for (r in layouts("""{"images":[{"imgPath":"$land"}],"pdfSetting":{"orientation":"auto"}}""")) {
            assertEquals(400f to 300f, r.pages[0].width to r.pages[0].height)
            assertEquals(400f to 300f, r.images[0].width to r.images[0].height)
        }
        // 500 high doesn't fit under the first image, so it goes on a page of its own, 600 high
        val sized = """{"images":[{"imgPath":"$land","width":400,"height":200},{"imgPath":"$tall","width":300,"height":500}]}"""
        for (r in layouts(sized)) {
            // Both the drawImg layout and the ImgRender layout must give pageIdx 1 and keep the
            // asked 300 x 500 unchanged.
            assertEquals(listOf(1, 300f, 500f), r.images[1].let { listOf(it.pageIdx, it.width, it.height) })
        }
    }

    @Test
    fun layoutsCentreAnImageAloneOnItsPageWhateverPageTheNextHadBefore() {
        val sq = image("q.jpg", 300, 300).path
        // The second image asks for page 0 but must still get page 1. A square image scaled to the
        // page's 421 width is 421 high, so centring it on a 421 x 595 A5 page puts posY at (595 -
        // 421) / 2 = 87.
        for (r in layouts("""{"images":[{"imgPath":"$sq"},{"imgPath":"$sq","pageIdx":0}],"pdfSetting":{"pgSize":"A5"}}""")) {
            assertEquals(listOf(0, 1), r.images.map { it.pageIdx })
            assertEquals((595f - 421f) / 2, r.images[0].posY, 0.01f)
        }
    }

    @Test
    fun mergePdfsGivesTheSumOfThePages() {
        val a = pdf("m1.pdf", PDRectangle.A4, PDRectangle.A4)
        val b = pdf("m2.pdf", PDRectangle.LETTER)
        val out = call("mergePdfs", """{"files":["file://${a.path}","${b.path}"]}""")
        assertEquals(listOf(PDRectangle.A4.width, PDRectangle.A4.width, 612f), pageSizes(File(path(out))).map { it.first })
    }

    @Test
    fun sortPdfPagesSwapsAndDuplicates() {
        val src = pdf("s.pdf", PDRectangle.A4, PDRectangle.LETTER)
        // pageIdxs lists source pages in output order: [1,0] swaps, [1,1,0] repeats page 1 to give
        // three pages, and [2] names a page past the two there are, so it fails.
        val swapped = call("sortPdfPages", """{"path":"${src.path}","pageIdxs":[1,0]}""")
        assertEquals(listOf(612f, PDRectangle.A4.width), pageSizes(File(path(swapped))).map { it.first })
        val twice = call("sortPdfPages", """{"path":"${src.path}","pageIdxs":[1,1,0]}""")
        assertEquals(3, pageSizes(File(path(twice))).size)
        val bad = call("sortPdfPages", """{"path":"${src.path}","pageIdxs":[2]}""")
        assertEquals(false, bad["success"])
    }

    @Test
    fun setPdfPwdLocksAndUnlockOpensWithThePassword() {
        val src = pdf("p.pdf", PDRectangle.A4)
        // With only editPwd, the file still opens without a password, but getFileInfo reports it
        // as edit-protected.
        val editLocked = call("setPdfPwd", """{"path":"${src.path}","editPwd":"owner"}""")
        val info = call("getFileInfo", """{"path":"${path(editLocked)}"}""")["data"] as Map<*, *>
        assertEquals(true, info["editProtect"])

        val locked = File(path(call("setPdfPwd", """{"path":"${src.path}","readPwd":"secret","editPwd":"owner"}""")))
        // With a readPwd, getFileInfo cannot open the file and fails; unlock needs the right
        // readPwd and writes a copy with no encryption.
        assertEquals(false, call("getFileInfo", """{"path":"${locked.path}"}""")["success"])
        assertEquals(false, call("setPdfPwd", """{"path":"${locked.path}","readPwd":"wrong","mode":"unlock"}""")["success"])
        val open = File(path(call("setPdfPwd", """{"path":"${locked.path}","readPwd":"secret","mode":"unlock"}""")))
        PDDocument.load(open).use { assertFalse(it.isEncrypted) }
    }

    @Test
    fun addTextMarkStampsEveryPage() {
        // The second page is A4 turned landscape, so the mark is checked in both orientations.
        val src = pdf("w.pdf", PDRectangle.A4, PDRectangle(842f, 595f))
        val out = call("addTextMark", """{"path":"${src.path}","markText":"CONFIDENTIAL","markSize":60,"markType":0,"markPos":0}""")
        PDDocument.load(File(path(out))).use { d ->
            for (page in d.pages) {
                // The blank pages from pdf() hold no images, so the mark must be the only XObject
                // on each page, drawn as an image with a soft mask; single fails otherwise.
                val img = page.resources.xObjectNames.map { page.resources.getXObject(it) }.single() as PDImageXObject
                // the mark's alpha: the text in the middle row, nothing in the corner
                val mask = img.softMask
                val alpha = mask.createInputStream().use { it.readBytes() }
                // Reads the decoded mask as one byte per pixel, row by row, so mid is the first
                // byte of the middle row.
                val mid = mask.height / 2 * mask.width
                assertTrue((mid until mid + mask.width).any { alpha[it] != 0.toByte() })
                assertEquals(0.toByte(), alpha[0])
            }
        }
        // rendered, each page shows the mark across its middle and stays white where it is clear
        host.call(editor, "rendPdfToImgs", """{"path":"${path(out)}","token":"m1"}""", quietMs = 0)
        for (img in waitTask("m1")["imgs"] as List<*>) {
            val bm = BitmapFactory.decodeFile((img as Map<*, *>)["path"].toString().removePrefix("file://"))
            assertTrue((0 until bm.width).any { Color.red(bm.getPixel(it, bm.height / 2)) < 160 })
            assertTrue(Color.red(bm.getPixel(5, 5)) > 240)
        }
        // markType 2 is refused for a PDF.
        val hidden = call("addTextMark", """{"path":"${src.path}","markText":"x","markType":2}""")
        assertEquals(false, hidden["success"])
    }

    @Test
    fun compressPdfReportsProgressAndASmallerFile() {
        // The noisy 1600 x 1200 photo makes the source large enough for compression at quality 50
        // to shrink it.
        val src = pdf("big.pdf", PDRectangle.A4, photo = image("photo.jpg", 1600, 1200, noise = true))
        host.call(editor, "compressPDF", """{"path":"${src.path}","token":"c1","quality":50}""", quietMs = 0)
        // Straight after the start, getTaskStatus already knows token c1 and reports success with
        // a progress value.
        val first = host.call(editor, "getTaskStatus", """{"token":"c1"}""", quietMs = 0).single().data as Map<*, *>
        assertEquals(true, first["success"])
        assertNotNull(first["progress"])
        val done = waitTask("c1")
        assertEquals(true, done["success"])
        val out = File(path(done))
        // The compressed file must be smaller and keep its single page.
        assertTrue(out.length() < src.length())
        assertEquals(1, pageSizes(out).size)
    }

    @Test
    fun rendPdfToImgsWritesOneJpegPerPageOfThePagesAspect() {
        val src = pdf("r.pdf", PDRectangle.A4, PDRectangle(842f, 595f))
        // maxPageSize 400 is expected to set the longer side of each JPEG to 400 pixels; the
        // upright A4 page gives height over width of 842/595 and the landscape page its inverse,
        // to within 0.01.
        host.call(editor, "rendPdfToImgs", """{"path":"${src.path}","token":"r1","maxPageSize":400}""", quietMs = 0)
        val done = waitTask("r1")
        val imgs = done["imgs"] as List<*>
        assertEquals(2, imgs.size)
        for ((img, ratio) in imgs.zip(listOf(842f / 595f, 595f / 842f))) {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile((img as Map<*, *>)["path"].toString().removePrefix("file://"), opts)
            assertEquals("image/jpeg", opts.outMimeType)
            assertEquals(400, maxOf(opts.outWidth, opts.outHeight))
            assertEquals(ratio, opts.outHeight.toFloat() / opts.outWidth, 0.01f)
        }
    }

    @Test
    fun backgroundJobsOnABrokenFileEndInFailureAndTheNextJobStillRuns() {
        // A text file named .pdf makes both kinds of job fail; a later render of a real PDF must
        // still finish, so one failed job does not stop the next from running.
        val junk = File(app.cacheDir, "junk.pdf").apply { writeText("not a pdf") }
        host.call(editor, "rendPdfToImgs", """{"path":"${junk.path}","token":"bad1"}""", quietMs = 0)
        assertEquals(false, waitTask("bad1")["success"])
        host.call(editor, "compressPDF", """{"path":"${junk.path}","token":"bad2","quality":50}""", quietMs = 0)
        assertEquals(false, waitTask("bad2")["success"])
        val src = pdf("ok.pdf", PDRectangle.A4)
        host.call(editor, "rendPdfToImgs", """{"path":"${src.path}","token":"ok1"}""", quietMs = 0)
        assertEquals(1, (waitTask("ok1")["imgs"] as List<*>).size)
    }

    @Test
    fun eachJobAnswersAnErrorForAMissingPathOrUnknownToken() {
        for (method in listOf("getFileInfo", "addTextMark", "setPdfPwd", "sortPdfPages", "mergePdfs", "img2pdf")) {
            // img2pdf gets an image that does not exist; the others get no path at all.
            val out = call(method, if (method == "img2pdf") """{"images":[{"imgPath":"/no/such.jpg"}]}""" else "{}")
            assertEquals(method, false, out["success"])
        }
        val txt = File(app.cacheDir, "a.txt").apply { writeText("x") }
        // The extension after the last dot follows the unsupport type prefix in the message.
        assertEquals("unsupport type: txt", call("getFileInfo", """{"path":"${txt.path}"}""")["errMsg"])
        // An unknown token answers failure rather than a status.
        assertEquals(false, call("getTaskStatus", """{"token":"nobody"}""")["success"])
    }
}
