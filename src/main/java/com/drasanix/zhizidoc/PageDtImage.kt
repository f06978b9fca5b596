/*
 * Runs two page detectors side by side on a fixed list of bundled test images, one image per
 * button tap. On each tap, detectBoxOnImg calls loadImage, which turns the next name into a
 * drawable, decodes it into mBitmap and advances testIdx. The left result comes from
 * pageModel1.detect inside a lifecycleScope coroutine and is shown in imageView1. The right result
 * comes from pageDtr.predict, which reports through PredictCallback into imageView2. Both paths
 * read the shared mBitmap and draw boxes through drawBoxOnImage.
 */
package com.drasanix.zhizidoc

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ImagePaperdtBinding
import app.uniutil.RestartOnCrash
import com.drasanix.pagedt.DetectConfig
import com.drasanix.pagedt.PolygonBox
import kotlinx.coroutines.launch
import com.drasanix.liteocr.pgdt.PGPredictor
import logging.Logger
import yolo.detect.YoloPageDetector

class PageDtImage : AppCompatActivity() {
    lateinit var binding: ImagePaperdtBinding

    var imgName: String? = null
    private var mBitmap: Bitmap? = null

    private lateinit var pageModel1: YoloPageDetector
    private lateinit var pageModel2: YoloPageDetector
    private lateinit var pageDtr: PGPredictor


    // 遍历测试：图片加载和文档检测
    var testIdx = 0;
    /**
     * Names carry the extension; loadImage strips it because drawable identifiers are looked up
     * without one.
     */
    val testImgNames = "i005_3334.jpg|i005_3352.jpg|i005_3367.jpg|i005_3444.jpg|i007_3345.jpg|i01_2201.jpg|i02_609.jpg|i035_16358.jpg|i035_27914.jpg|i035_27966.jpg|i06_2212.jpg|i06_932.jpg|i078_3604.jpg|i079_3622.jpg|i07_930.jpg|i083_11407.jpg|i103_3658.jpg|i108_3666.jpg|i110_15172.jpg|i1_320.jpg|i1_456.jpg|i27_2254.jpg|i28_1219.jpg|i28_2376.jpg|i2_285.jpg|i2_711.jpg|i31_2020.jpg|i31_2571.jpg|i37_1653.jpg|i67_1348.jpg|i67_858.jpg|i6_19839.jpg|i6_27370.jpg|i7_221.jpg|i86_2728.jpg|i88_3232.jpg|i88_888.jpg|i94_1917.jpg".split("|")

    companion object {
        private const val TAG = "PageDtImage"
    }

    /**
     * Paints onto a mutable copy of mBitmap, so the bitmap shared by both sides stays unmarked;
     * mBitmap must already be loaded.
     */
    fun drawBoxOnImage(predictBoxes: List<PolygonBox>): Bitmap {
        val bmp = mBitmap!!.copy(
            mBitmap!!.config,
            true
        )
        for (box in predictBoxes) {
            val canvas = Canvas(bmp)
            val paint = Paint()
            paint.color = Color.RED
            paint.strokeWidth = 2f
            paint.style = Paint.Style.STROKE
            val path = Path()
            // Each outline joins the points in order and closes back to the first; a box needs at
            // least one point.
            path.moveTo(box.points[0].x.toFloat(), box.points[0].y.toFloat())
            for (j in 1 until box.points.size) {
                val p = box.points[j]
                path.lineTo(p.x.toFloat(), p.y.toFloat())
            }
            path.close()
            canvas.drawPath(path, paint)
            val label_x = box.points[0].x
            val label_y = box.points[0].y
            // The class probability is drawn at the box's first point, in the same red stroke
            // paint.
            canvas.drawText(box.clsProb.toString(), label_x.toFloat(), label_y.toFloat(), paint)
        }
        return bmp
    }

    @SuppressLint("ResourceType")
    private fun loadImage(): Boolean {
        try {
            // Once the list is used up, testIdx stays at the end, so every later tap shows this
            // toast and runs no detection.
            if (testIdx >= testImgNames.size) {
                Toast.makeText(this, "no more images", Toast.LENGTH_SHORT).show()
                return false
            }
            // 1. 设置图片名字
            imgName = testImgNames[testIdx]

            // For example, i01_2201.jpg becomes i01_2201, the name passed to getIdentifier.
            imgName = imgName?.substring(0, imgName!!.lastIndexOf("."))

            // 2. 读取图片
            val assetId = resources.getIdentifier(
                imgName, "drawable", packageName
            )
            mBitmap = BitmapFactory.decodeResource(resources, assetId)
            // 3. 显示图片
            binding.imageView1.setImageBitmap(mBitmap)
            binding.imageView2.setImageBitmap(mBitmap)
            // testIdx only advances after decoding and display; anything thrown is logged and
            // returns false, so the same name is tried again on the next tap.
            testIdx++;
            return true
        } catch (e: Throwable) {
            Logger.error(e, "load image error")
            return false
        }
    }

    private fun prepareMobileNet() {
        pageModel1 = YoloPageDetector(this, "polygon_best_fixed.mnn")
        pageModel2 = YoloPageDetector(this, "polygon_best_fixed.mnn")
        pageDtr = PGPredictor(this)
    }

    /**
     * Each call uses up one test image and starts both detections on that same bitmap.
     */
    fun detectBoxOnImg() {
        if (!loadImage()) {
            return
        }
        // 1. 检测输入图片是不是空
        if (mBitmap == null) {
            Toast.makeText(this, "please Load `mBitmap` first!", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. 创建协程
        binding.priBtn.isClickable = false
        binding.priBtn.text = "检测中..."
        lifecycleScope.launch {
            // 3. 开始推断
            val start = System.nanoTime()
            // 4. 得到结果
            val result = pageModel1.detect(mBitmap!!, DetectConfig())
            val end = System.nanoTime()
            // Converts nanoseconds to milliseconds: 12,500,000 ns gives 12.5 ms.
            val cost = (end - start) / 1e6f
            val bmp = drawBoxOnImage(result)
            binding.imageView1.setImageBitmap(bmp)
            Logger.debug(
                "Inference left result size=${result.size}, cost:${cost} ms"
            )
            binding.timeText.text =
                "detect ${result.size} boxs for left, cost time：" + cost + " ms"

            binding.priBtn.text = "测试下一个"
            binding.priBtn.isClickable = true

        }

        // 算右侧的模型
        val rightStart = System.nanoTime()

        // Timing starts before predict is called, and the callback holds this activity so it can
        // update the right-hand views.
        val predictCallback = PredictCallback(rightStart, this)

        pageDtr.predict(mBitmap!!, predictCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Thread.setDefaultUncaughtExceptionHandler(RestartOnCrash(this))
        binding = ImagePaperdtBinding.inflate(layoutInflater) //通过binding获取view
        setContentView(binding.root)

        binding.record.setOnClickListener { view: View? ->
            binding.logText.text = "${binding.logText.text}\n$imgName"
        }
        binding.priBtn.setOnClickListener { view: View? -> detectBoxOnImg() }

        binding.priBtn.text = "prepare model ..."
        binding.priBtn.isClickable = false
        // The button becomes clickable only after the models are built, so no tap reaches the
        // lateinit models before they exist.
        lifecycleScope.launch {
            prepareMobileNet()
            binding.priBtn.text = "测试下一个"
            binding.priBtn.isClickable = true
        }
    }

    public override fun onDestroy() {
        pageModel1.release()
        pageModel2.release()
        pageDtr.onDestory()
        super.onDestroy()
    }
}
