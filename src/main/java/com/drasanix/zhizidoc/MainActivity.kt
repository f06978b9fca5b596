/*
 * A test activity whose buttons run document tasks. They pick a file through a chooser activity,
 * draw each page of a chosen PDF into an image view, preview a bundled test asset, find the
 * largest bitmap that can be allocated, log storage directories and cache contents, and compress a
 * PDF's images so the result can be shared. The picked path is written into binding.curFilePath by
 * the result callback registered in onCreate. pdf2imgs and testPdfCompress read that path back
 * from the view. Compression stores its output in compressedPdfPath, which the share button reads,
 * and onResume/onPause report page visibility to UserTrace.
 */
package com.drasanix.zhizidoc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ui.binding.MainActivityBinding
import app.uniutil.DirInfoCallback
import app.uniutil.FileUriUtils
import app.uniutil.RestartOnCrash
import com.elrovex.choosefiles.model.ParamEntity
import com.drasanix.unibase.AdrUtils
import com.drasanix.docprev.FilePreview
import app.pdf.PdfImageEditor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import com.drasanix.talkingdata.UserTrace
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.pow
import kotlin.math.roundToInt

class MainActivity: AppCompatActivity() {

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
    }

    private lateinit var binding: MainActivityBinding
    private var dfsInitialized = false
    private var dfsTaskToken: String? = null
    private var dfsTokenType = "upload"
    /**
     * Registered in onCreate; goSelectFile dereferences it with !!, so it may only run after
     * onCreate has set it.
     */
    private var selectFileLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Maps a typed extension to the asset's absolute path, so getAssetFile is called once per
     * extension; a failed lookup is not stored and is tried again on the next click.
     */
    private val localAssetsMap = HashMap<String, String>()


    /**
     * The chooser starts at the external storage root and gets its options under "extra_options";
     * its reply comes back through selectFileLauncher's callback, which keeps the first "respond"
     * entry.
     */
    private fun goSelectFile() {
        val intent = Intent(this, com.elrovex.choosefiles.MainActivity::class.java)
        intent.putExtra("extra_options", ParamEntity().apply {
            setTheme(R.style.LFileTheme)
            setFilterIsGreater(true)
            setFilterFileSize(0L)
            setMaxSize(null)
            setPath(Environment.getExternalStorageDirectory().absolutePath)
        })
        selectFileLauncher!!.launch(intent)
    }


    private fun pdf2imgs() {
        val srcPath = binding.curFilePath.text.toString()
        // The placeholder text written when nothing was chosen has no "/", so it is rejected here
        // along with an empty field.
        if (srcPath.isBlank() || !srcPath.contains("/")) {
            Toast.makeText(this, "please select file first", Toast.LENGTH_SHORT).show()
            return
        }

        val st = System.currentTimeMillis()
        // The descriptor, the renderer and the open page are closed on every path; a file that
        // can't be read or isn't a PDF ends with a toast.
        try {
            ParcelFileDescriptor.open(File(srcPath), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { pdfRenderer ->
                    val totalPages = pdfRenderer.pageCount
                    // Pages are drawn 750 px wide with height scaled to the page's shape; height
                    // is multiplied before dividing, so a 612×792 page gives 792*750/612 = 970
                    // after integer truncation.
                    val renderTo = 750
                    for (i in 0 until totalPages) {
                        // PdfRenderer allows only one open page, so it closes before the next
                        // openPage.
                        pdfRenderer.openPage(i).use { page ->
                            val bitmap = Bitmap.createBitmap(renderTo, page.height * renderTo/page.width, Bitmap.Config.ARGB_8888)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // Each page replaces the previous bitmap, so only the last page stays
                            // visible.
                            binding.testImg.setImageBitmap(bitmap)
                        }
                        // Logged as a percentage, e.g. page index 2 of 4 gives 75.0.
                        Logger.debug("extract progress: ${(i + 1)*100.0f/totalPages}")
                    }
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "pdf2imgs fail: ${e.message}", Toast.LENGTH_SHORT).show()
            return
        }
        Logger.debug("extract success, cost: ${System.currentTimeMillis() - st}")
    }


    private fun previewLocal() {
        val localType = binding.localType.text.toString()
        if (!localAssetsMap.containsKey(localType)) {
            try {
                val file = AdrUtils.getAssetFile(this, "test.$localType")
                localAssetsMap[localType] = file.absolutePath
            } catch (e: Exception) {
                Toast.makeText(this, "附件`test.$localType`不存在，请检查", Toast.LENGTH_SHORT).show()
                return
            }
        }
        val filePath = localAssetsMap[localType]

        Logger.debug("start preview for $filePath")
        // The !! holds because the key was either already present or was just added above.
        FilePreview.previewFile(this, filePath!!, "test.$localType")
    }


    private fun testCreateBitmap() {
        val ratios = listOf(3f, 1.7f, 1f, 0.7f, 0.33f)
        // Starts at 100,000,000 pixels and is logged in units of 10,000.
        var tgtPxs = 100000000
        // Grows the pixel count by 2% each round until an allocation fails, which is the limit
        while (true) {
            Logger.debug("test pixels: ${tgtPxs / 10000} W")
            for (ratio in ratios) {
                // w and h keep w*h near tgtPxs with h/w equal to ratio: for 100,000,000 and ratio
                // 3, w = round(sqrt(33,333,333)) = 5774 and h = 17322.
                val w = (tgtPxs / ratio).pow(0.5f).roundToInt()
                val h = (w * ratio).roundToInt()
                Logger.debug("try create image $w * $h")
                val bitmap = try {
                    Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
                } catch (e: OutOfMemoryError) {
                    Toast.makeText(this, "bitmap limit: ${tgtPxs / 10000} W, $w * $h fails", Toast.LENGTH_LONG).show()
                    return
                }
                // Each bitmap is released at once, so each attempt measures a single allocation
                // rather than the sum of earlier ones.
                bitmap.recycle()
            }
            // 2% growth, e.g. 100,000,000 becomes about 102,000,000 on the next round.
            tgtPxs = (tgtPxs * 1.02f).roundToInt()
        }
    }


    fun testCacheStatistic() {
        // Each DirIterInfo reported for cacheDir is logged as it arrives.
        AdrUtils.calcDirInfo(listOf(cacheDir!!), object: DirInfoCallback<AdrUtils.DirIterInfo> {
            override fun onUpdate(item: AdrUtils.DirIterInfo) {
                Logger.debug(item.toString())
            }
        })
    }


    fun testDirLocsData() {
        val map = mapOf<String, File?>(
            "cacheDir" to cacheDir,
            "filesDir" to filesDir,
            "externalCacheDir" to externalCacheDir,
            "getExternalFilesDir" to getExternalFilesDir(null),
            "getExternalFilesDir.Pics" to getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "getExternalFilesDir.Down" to getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "getExternalStoragePublicDirectory.Pics" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "getExternalStoragePublicDirectory.Down" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        )
        // Directories that are unavailable, such as external ones when storage is missing, print
        // as null.
        map.forEach { (k, v) ->
            Logger.debug("$k: ${v?.absolutePath}")
        }
    }


    private fun testPdfCompress() {
        // Only text that isn't an integer is rejected here; the number itself is passed to
        // compressImages as given.
        val qtInt = binding.cpsLevel.text.toString().toIntOrNull() ?: run {
            Toast.makeText(this, "quality must be 1-100", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "start compress level: $qtInt", Toast.LENGTH_SHORT).show()

        // Runs off the main thread, so every Toast inside is posted through runOnUiThread.
        lifecycleScope.launch(Dispatchers.Default) {
            // The selected PDF, else the test asset.
            val srcPath = binding.curFilePath.text.toString()
            try {
                // The suffix test is case-sensitive, so a path ending in ".PDF" falls back to the
                // test asset.
                val inputStream = FileInputStream(if (srcPath.endsWith(".pdf")) File(srcPath) else AdrUtils.getAssetFile(this@MainActivity, "test.pdf"))
                val st = System.currentTimeMillis()
                val pdfEditor = PdfImageEditor(inputStream)
                // An error or a negative total counts as failure; scanned reaching total is the
                // signal to save; any other emission only logs progress.
                pdfEditor.compressImages(qtInt).collect { progress ->
                    if (progress.error != null || progress.total < 0) {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "compress fail: ${progress.error}", Toast.LENGTH_SHORT).show()
                        }
                    } else if (progress.scanned == progress.total) {
                        // Saving runs as a child coroutine on IO, so collect does not wait for the
                        // write.
                        launch(Dispatchers.IO) {
                            val f = AdrUtils.createOutputFile(this@MainActivity, ext = ".pdf")
                            FileOutputStream(f).use {
                                pdfEditor.save(it)
                            }
                            // Set before the completion Toast, so once that Toast shows, the share
                            // button finds the new path.
                            compressedPdfPath = f.absolutePath
                            val cost = System.currentTimeMillis() - st
                            Logger.debug("save compressed pdf to ${f.absolutePath}, size: ${f.length()}, cost: $cost")
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "compress complete: $qtInt", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Logger.debug("cps progress: ${progress.scanned}/${progress.total}")
                    }
                }
            } catch (e: Exception) {
                // Failures, including opening the PDF, are only logged and show no Toast.
                Logger.error(e, "Error for file: ${e.message}")
            }
        }
    }

    /**
     * Null until a compression has been saved; the share button refuses to share while it is null
     * or blank.
     */
    private var compressedPdfPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the layout is built, so an uncaught exception on any thread from here
        // on goes to RestartOnCrash.
        Thread.setDefaultUncaughtExceptionHandler(RestartOnCrash(this))
        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.testImgHandle.setOnClickListener {
            startActivity(Intent(this, ImgTest::class.java))
        }

        binding.testYolo.setOnClickListener {
            startActivity(Intent(this, PageDtImage::class.java))
        }

        binding.previewLocal.setOnClickListener {
            previewLocal()
        }

        binding.previewWeb.setOnClickListener {

        }

        binding.testPdfCompress.setOnClickListener {
            testPdfCompress()
        }

        binding.shareCompressed.setOnClickListener {
            val f = compressedPdfPath
            if (f.isNullOrBlank()) {
                // Shown when no compressed file has been saved yet.
                Toast.makeText(this, "压缩文件为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            FileUriUtils(this, f).share()
        }

        // Registered during onCreate, as AndroidX requires before the activity starts; a cancelled
        // chooser or missing data writes the placeholder into curFilePath.
        selectFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val respond = result.data?.getStringArrayListExtra("respond")?.firstOrNull() ?: "未选择文件"
            binding.curFilePath.text = respond
        }

        binding.selectFile.setOnClickListener {
            goSelectFile()
        }

        binding.pdf2imgs.setOnClickListener {
            pdf2imgs()
        }

        // This button runs the bitmap-size probe on the main thread, so the UI stays blocked until
        // an allocation fails.
        binding.pdfother.setOnClickListener {
            testCreateBitmap()
        }

        binding.openUniapp.setOnClickListener {
            startActivity(Intent(this, MainPandora::class.java))
        }

        binding.testDirLocs.setOnClickListener {
            testDirLocsData()
        }

        binding.testDirIter.setOnClickListener {
            testCacheStatistic()
        }
    }

    override fun onPause() {
        super.onPause()
        // false marks the page as left; onResume sends true with the same page name.
        UserTrace.onPageAction(this, false, MainActivity::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        UserTrace.onPageAction(this, true, MainActivity::class.java.simpleName)
    }

}
