/*
 * Runs a test screen for image processing and OCR. The user picks a picture through a file
 * chooser, then rotates, binarizes, watermarks, quad-crops or compression-tests it, adjusts
 * brightness and contrast, or runs OCR and document-structure analysis. The working bitmap lives
 * in image, and initImage keeps the selected original so reset can restore it; rotate and filter
 * replace image, while the other actions only show their output in image1. ImageClickHandler
 * shares points, imgEvent, zoomOut and image with this activity, filling points with the four
 * tapped corners that doQuadCrop needs. A bottom sheet switches between the processing panel and
 * the OCR panel.
 */
package com.drasanix.zhizidoc

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.elrovex.choosefiles.MainActivity
import com.elrovex.choosefiles.model.ParamEntity
import com.drasanix.imgprocesser.ImgHandler
import com.drasanix.liteocr.DocStructRes
import com.drasanix.liteocr.OcrResult
import com.drasanix.liteocr.TextSorter
import com.drasanix.unibase.AdrUtils.Companion.scaleBitmapTo
import app.ui.binding.ImgprocessBinding
import logging.Logger
import com.drasanix.liteocr.OcrListeners.DocStructHandler
import com.drasanix.liteocr.OcrListeners.OcrComplateListener
import com.drasanix.liteocr.OcrPredictor
import app.uniutil.RestartOnCrash
import callback.ResultCallback
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

class ImgTest : AppCompatActivity() {
    companion object {
        private const val TAG = "ImgTest"
    }

    /**
     * Registered in commonHandlers during onCreate; selectImageFile depends on that having
     * happened.
     */
    private var selectFileLauncher: ActivityResultLauncher<Intent>? = null
    private lateinit var btmSheet: BottomSheetDialog
    var zoomOut = false
    /**
     * Corners in bitmap pixels, added by single taps and cleared only by reset.
     */
    val points = arrayListOf<Point>()
    /**
     * Last ACTION_DOWN from image1's touch listener; ImageClickHandler reads it and then sets it
     * back to null.
     */
    var imgEvent: MotionEvent? = null
    lateinit var binding: ImgprocessBinding
    var image: Bitmap? = null
    /**
     * The bitmap as first decoded; rotateCurImg never recycles it, so resetBtn can show it again.
     */
    var initImage: Bitmap? = null
    /**
     * Threshold for doFilter, set by thresSel; it stays 50 until that bar moves.
     */
    var thresVal: Int = 50
    var ocrPredictor: OcrPredictor? = null
    /**
     * Slider-derived values; a change on either bar reapplies both together.
     */
    var bright:Float=0f;
    var contrast:Int=0;
    var times: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the rest of setup, so exceptions thrown later in onCreate also reach
        // it.
        Thread.setDefaultUncaughtExceptionHandler(RestartOnCrash(this))
        binding = ImgprocessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        btmSheet = BottomSheetDialog(this)
        val subview: View = layoutInflater.inflate(R.layout.btm_sheet_img_prc, null)
        btmSheet.setContentView(subview)

        binding.navi.setOnClickListener {
            btmSheet.show()
        }

        subview.findViewById<LinearLayout>(R.id.show_prc_area).setOnClickListener { showNaviArea("prc") }
        subview.findViewById<LinearLayout>(R.id.show_ocr_area).setOnClickListener { showNaviArea("ocr") }
        showNaviArea("prc")

        // These run inside onCreate because registerForActivityResult in commonHandlers must be
        // called before the activity starts.
        bindClickForImage()
        commonHandlers()
        initPrcHandlers()
        ocrPredictor = OcrPredictor.getInstance();

        binding.doOcr.setOnClickListener {
            doOCR()
        }

        binding.analyzeStruct.setOnClickListener {
            doAnalyzeStruct()
        }
    }

    private fun commonHandlers() {
        selectFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled chooser or an empty result is ignored without a message; only the first
            // returned path is used.
            val data = it.data ?: return@registerForActivityResult
            val paths = data.getStringArrayListExtra("respond") ?: return@registerForActivityResult
            val imgPath = paths.firstOrNull() ?: return@registerForActivityResult

            image = BitmapFactory.decodeFile(imgPath)
            // Both fields point to the same bitmap until an edit replaces image.
            initImage = image
            Logger.info("img: ${image?.width}*${image?.height}, path: ${imgPath}")
            binding.image1.setImageBitmap(image)
        }

        binding.resetBtn.setOnClickListener {
            // Reset drops the tapped corners and the edits, but keeps the brightness, contrast and
            // threshold values.
            points.clear()
            image = initImage
            binding.image1.setImageBitmap(image)
        }

        binding.selImg.setOnClickListener {
            selectImageFile()
        }

        binding.rotate.setOnClickListener {
            rotateCurImg()
        }
    }

    private fun initPrcHandlers() {
        val self = this
        binding.markText.setOnClickListener {
            doMarkText();
        }

        binding.quadCrop.setOnClickListener {
            doQuadCrop()
        }

        binding.filterBtn.setOnClickListener {
            doFilter()
        }

        binding.btnCompress.setOnClickListener {
            testJpgCprs()
        }


        binding.brightSel.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                    // Progress 0 gives -4, 50 gives 0 and 100 gives 4.
                    self.bright = (value / 50.0f - 1) * 4;//亮度
                    // Only stored until an image is selected.
                    if (self.image == null) return
                    // Each change starts from image rather than from the last adjusted output, so
                    // moving the bar does not compound and image itself is left unchanged.
                    val newBitmap: Bitmap = ImgHandler.setImgBar(self.image!!, self.bright, self.contrast);
                    binding.image1.setImageBitmap(newBitmap);
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            }
        )


        binding.contrastSel.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                    // Progress 0 gives -127, 50 gives 0 and 100 gives 127, rounded to an int.
                    self.contrast = ((value / 50.0f - 1) * 127).roundToInt();//对比度
                    if (self.image == null) return
                    val newBitmap: Bitmap = ImgHandler.setImgBar(self.image!!, self.bright, self.contrast);
                    binding.image1.setImageBitmap(newBitmap);
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            }
        )

        binding.thresSel.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only stored here; nothing is redrawn until the filter button calls doFilter.
                    self.thresVal = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            }
        )
    }

    /**
     * Logs the compressed size of image at each quality from 5 to 100 in steps of 5, and discards
     * the bytes.
     */
    private fun testJpgCprs() {
        if (image == null) return

        var i = 0
        // i is raised before use, so the pass entered with i = 95 compresses at 100 and the loop
        // then ends.
        while (i <= 95) {
            i += 5

            val toSave = ByteArrayOutputStream()
            ImgHandler.compressBitmap(image!!, i.toFloat(), toSave, 2);
            val data: ByteArray = toSave.toByteArray()
            Logger.debug("quality: $i, size: ${data.size}")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindClickForImage() {
        // The activity is passed both as the owner of the shared state and as the toast context.
        binding.image1.setOnClickListener(ImageClickAdapter(ImageClickHandler(this, this)))

        // Keeps the ACTION_DOWN event so the single-click handler can map its coordinates onto the
        // bitmap; the touch goes on to the click listener.
        binding.image1.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                imgEvent = event
            }

            false
        }
    }

    /**
     * Rotates image by 90 degrees, which swaps its width and height, and makes the result the new
     * working bitmap.
     */
    fun rotateCurImg() {
        if (image == null) return
        val mtx = Matrix();
        mtx.postRotate(90f);
        val curImg = Bitmap.createBitmap(image!!, 0, 0, image!!.width, image!!.height, mtx, true)
        // the original image is kept for reset, so it must stay usable
        if (image !== initImage) {
            image!!.recycle()
        }
        image = curImg;
        binding.image1.setImageBitmap(curImg)
    }

    /**
     * softBinary's output replaces image, so repeated filtering builds on the last result until
     * reset.
     */
    fun doFilter() {
        if (image == null) return
        Logger.debug("filter thres: $thresVal")
        image = ImgHandler.softBinary(image!!, thresVal)
        binding.image1.setImageBitmap(image)
    }

    /**
     * Draws a fixed watermark text at size 120 with Tile mode and TopRight position, and only
     * displays the output, so image stays unwatermarked.
     */
    fun doMarkText() {
        if (image == null) return
        val text = "水印文本"
        val fontSize = 120f
        val mode = ImgHandler.WmMode.Tile
        val pos = ImgHandler.WMPos.TopRight

        val self = this
        ImgHandler.addWatermark(this, image!!, text, fontSize, mode, pos, object : ResultCallback<Bitmap> {
            override fun onResult(out: Bitmap?, path: String?) {
                // A non-empty path takes precedence over out and is shown as a toast.
                if (!path.isNullOrEmpty()) {
                    Toast.makeText(self, path, Toast.LENGTH_SHORT).show()
                    return
                }

                if (out == null) {
                    Toast.makeText(self, "output is None", Toast.LENGTH_SHORT).show()
                    return
                }

                // Sizes are logged to show whether addWatermark changed the dimensions.
                val inputW = self.image!!.getWidth()
                val inputH: Int = self.image!!.getHeight()
                val outputW: Int = out.getWidth()
                val outputH: Int = out.getHeight()
                Logger.debug("before: ($inputW, $inputH), after: ($outputW, $outputH)")
                Toast.makeText(self, "markText success", Toast.LENGTH_SHORT).show()
                binding.image1.setImageBitmap(out)
            }
        })
    }

    fun doQuadCrop() {
        // Exactly four corners are needed; with any other count the user sees how many exist.
        if (this.points.size != 4) {
            Toast.makeText(this, "4 points required, current: ${this.points.size}", Toast.LENGTH_SHORT).show()
            return
        }

        // Points can only reach four while image is set, because ImageClickHandler returns early
        // without it; the crop is shown but not stored in image.
        val out = ImgHandler.cropQuad(this.image!!, this.points)
        binding.image1.setImageBitmap(out)
    }

    /**
     * Enlarges image four times per side, then logs pixel area and JPEG size at quality 100 while
     * shrinking by 5% per step. For example, 1000x800 becomes 4000x3200, and the loop starts at
     * 3600x2880, then 3420x2736.
     */
    fun genImgAreaSizeMap() {
        var curImg = this.image ?: return
        val areaRate = 4
        val scaledW: Int = curImg.width * areaRate
        val scaledH: Int = curImg.height * areaRate
        curImg = curImg.scaleBitmapTo(scaledW, scaledH)

        val toSave = ByteArrayOutputStream()
        curImg.compress(Bitmap.CompressFormat.JPEG, 100, toSave)
        var data: ByteArray = toSave.toByteArray()
        Logger.debug("area: ${curImg.width * curImg.height}, size: ${data.size}")

        var rate = 0.9f;
        var w = (curImg.width * rate).roundToInt()
        // The loop ends once the scaled width is 10 or less, measured from the enlarged bitmap.
        while (w > 10) {
            val h = (curImg.height * rate).roundToInt()
            val scaledBmp = curImg.scaleBitmapTo(w, h, true)

            val toSave = ByteArrayOutputStream()
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 100, toSave)
            data = toSave.toByteArray()
            Logger.debug("area: ${scaledBmp.width * scaledBmp.height}, size: ${data.size}")
            rate *= 0.95f
            w = (curImg.width * rate).roundToInt()
        }
    }

    fun selectImageFile() {
        // Opens the chooser activity limited to .jpg, .png and .jpeg files, starting at the
        // external storage root; its result reaches the launcher set up in commonHandlers.
        val intent = Intent(this, MainActivity::class.java)
        val options: ParamEntity = ParamEntity()
        options.setTheme(R.style.LFileTheme)
        options.setFilterIsGreater(true)
        options.setFilterFileSize(0)
        options.setMaxSize(null);
        options.setFileTypes(arrayOf(".jpg", ".png", ".jpeg"));
        options.setPath(Environment.getExternalStorageDirectory().absolutePath);
        intent.putExtra("extra_options", options)
        selectFileLauncher!!.launch(intent)
    }

    fun showNaviArea(tag: String) {
        // Both panels are hidden first, so a known tag leaves exactly one visible and an unknown
        // tag leaves none.
        btmSheet.dismiss()
        binding.imgprcTools.visibility = View.GONE;
        binding.ocrTools.visibility = View.GONE;

        if (tag == "prc") {
            binding.imgprcTools.visibility = View.VISIBLE;
        } else if (tag == "ocr") {
            binding.ocrTools.visibility = View.VISIBLE;
        } else {
            Toast.makeText(this, "无效的菜单项", Toast.LENGTH_SHORT).show()
        }
    }

    fun doOCR() {
        if (image == null) return
        // An empty or non-numeric entry stops here with a hint.
        val sideLen: Int = binding.ocrSideLen.getText().toString().toIntOrNull() ?: run {
            Toast.makeText(this, "side length must be a number", Toast.LENGTH_SHORT).show()
            return
        }
        // If ocrPredictor is null, the safe call skips the request and nothing is shown.
        ocrPredictor?.predict(image!!, true, sideLen, object : OcrComplateListener {
            override fun complete(result: OcrResult) {
                Toast.makeText(this@ImgTest, "ocr complete", Toast.LENGTH_SHORT).show()
                // The completion toast above appears even when errCode is positive; in that case
                // only the log follows.
                if (result.errCode > 0) {
                    Logger.error("ocr fail[${result.errCode}]:${result.msg}")
                    return
                }
                val boxCnt = result.items.size
                Logger.debug("detect chars, $boxCnt")

                // A bitmap supplied by the predictor is shown as is, and no boxes are drawn.
                if (result.bitmap != null) {
                    return binding.image1.setImageBitmap(result.bitmap)
                }

                // Boxes go on a mutable copy so the working image stays unmarked.
                val tmpBmp: Bitmap = image!!.copy(image!!.config, true)
                val canvas = Canvas(tmpBmp)
                val pt = Paint()
                pt.style = Paint.Style.FILL
                pt.color = Color.parseColor("#3B85F5")
                // Alpha 50 of 255 makes the fill about 20% opaque.
                pt.alpha = 50
                val pt_frame = Paint()
                pt_frame.color = Color.parseColor("#3B85F5")
                pt_frame.strokeWidth = 5f
                pt_frame.style = Paint.Style.STROKE
                for (br: TextSorter.RectBlock in result.items) {
                    val path: Path = Path()
                    val points = br.points

                    // A block with no points is skipped; each other block is joined point to point
                    // in order.
                    if (points.isEmpty()) continue
                    path.moveTo(points[0].x.toFloat(), points[0].y.toFloat())

                    for (fi in 1 until points.size) {
                        val pt: Point = points[fi]
                        path.lineTo(pt.x.toFloat(), pt.y.toFloat())
                    }
                    // The outline is stroked first and the translucent fill is painted over it.
                    canvas.drawPath(path, pt_frame)
                    canvas.drawPath(path, pt)
                }
                binding.image1.setImageBitmap(tmpBmp)
                Logger.debug(result.ocrText)
            }
        });
    }

    private fun doAnalyzeStruct() {
        if (image == null) return
        // ocrPredictor is assigned in onCreate before any button can be pressed.
        this.ocrPredictor!!.analyzeStruct(this.image!!, object : DocStructHandler {
            override fun complete(res: DocStructRes) {
                // A non-empty error replaces the screenshot and table flags in the toast.
                val showMsg = if (res.error.isNullOrEmpty()) "shot: ${res.isScreenShot}, table: ${res.hasTable}" else res.error
                Toast.makeText(this@ImgTest, showMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
