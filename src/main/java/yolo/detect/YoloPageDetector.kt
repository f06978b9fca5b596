/*
 * Finds page-outline polygons in a bitmap with an MNN network loaded once per detector. The bitmap
 * is scaled to fit 480×480, centred with padding, normalized into the input tensor, and the
 * session is run. Each of three named outputs is decoded with its own stride into four-point
 * polygons in bitmap pixels, filtered by confidence and shortest edge, then thinned per class by
 * polygon IoU in nms and optionally expanded. getInstance shares one detector and rebuilds it
 * after release, since release nulls the interpreter, session and input that detect needs.
 */
package yolo.detect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import com.drasanix.pagedt.DetectConfig
import com.drasanix.pagedt.PolygonBox
import com.drasanix.pagedt.mnn.MNNForwardType
import com.drasanix.pagedt.mnn.MNNImageProcess
import com.drasanix.unibase.AdrUtils
import logging.Logger
import com.drasanix.pagedt.mnn.MNNNetInstance as NetInstance
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

class YoloPageDetector(context: Context,val modelPath:String? = null) {

    /**
     * Number of class scores per cell; decodeOutput derives the per-cell width, classNum + 9, from
     * it.
     */
    public val classNum = 1
    private val inputWidth = 480
    private val inputHeight = 480
    public val keepAspect = true
    private val anchorGroups = 2
    /**
     * Stays false here, so detect always letterboxes into the fixed 480×480 input instead of
     * reshaping the tensor.
     */
    private var dynamicShape = false
    private val defaultConfig = DetectConfig()

    /**
     * One stride per output tensor, in the order detect reads them; a grid cell spans stride
     * pixels of the network input.
     */
    val strides = floatArrayOf(8.0f, 16.0f, 32.0f)

    private var interpreter: NetInstance? = null
    private var session: NetInstance.Session? = null
    private var inputTensor: NetInstance.Session.Tensor? = null
    var imageProcess = MNNImageProcess.Config()

    companion object {

        private val TAG = "YoloPageDetector"

        private var instance: YoloPageDetector? = null

        //安全加载文档裁剪模型
        @Synchronized
        fun getInstance(context: Context): YoloPageDetector {
            // Synchronized, so concurrent callers share one detector. A cached one is returned
            // only while its interpreter is active; otherwise a new one loads the default model
            // and replaces it.
            var detector = instance
            if(detector != null) {
                if(detector.isReady()) return detector
            }
            detector = YoloPageDetector(context)
            instance = detector
            return instance!!
        }

    }

    init {
        //各通道归一化常数
        imageProcess.mean = floatArrayOf(0.0f, 0.0f, 0.0f)
        // With zero mean this maps each 0–255 channel value v to v/255, so 255 becomes 1.0.
        imageProcess.normal = floatArrayOf(1 / 255.0f, 1 / 255.0f, 1 / 255.0f)
        imageProcess.dest = MNNImageProcess.Format.RGB
        imageProcess.wrap = MNNImageProcess.Wrap.ZERO
        imageProcess.filter = MNNImageProcess.Filter.BILINEAL
        val mnnModelPath = modelPath ?:"polygon_best_fixed.mnn"
        var file = AdrUtils.getAssetFile(context,mnnModelPath)
        var fp = file.getAbsolutePath()
        // If loading fails, session and inputTensor stay null and detect throws before running.
        interpreter = NetInstance.createFromFile(fp)
        interpreter?.let {
            // The session built from this config is reused for every detect call.
            val config = NetInstance.Config()
            config.numThread = 2
            config.forwardType = MNNForwardType.FORWARD_CPU.type
            config.useFp16 = true
            session = it.createSession(config)
            inputTensor = session?.getInput(null)
        }
    }




    fun detect(bmp: Bitmap, config: DetectConfig?): List<PolygonBox> {
        // Reads the fields once, so a release during the call cannot null them between check and
        // use. This check throws outside the try, so it reaches the caller instead of being
        // logged.
        val inputTensor = inputTensor
        val session = session
        if (inputTensor == null || session == null) throw Exception("mInputTensor not initialized")
        try {
            // A new DetectConfig is built from the given or default one, and the scale and pad
            // fields written below go only to that new object.
            val detectConfig = DetectConfig(config ?: this.defaultConfig)
            val m = Matrix()
            // Fit scale that keeps aspect: a 960×1440 bitmap gives min(0.5, 0.333) = 0.333, so it
            // becomes 320×480.
            val ratio =
                min(inputWidth * 1f / bmp.width, inputHeight * 1f / bmp.height)
            m.postScale(ratio, ratio)

            // scale turns network pixels back into bitmap pixels; in the example 1/0.333 = 3.
            detectConfig.scale = 1 / ratio
            val w = (bmp.width * ratio).roundToInt()
            val h = (bmp.height * ratio).roundToInt()
            val minSide = min(w, h)
            if (!dynamicShape) {
                // Centres the resized image; the example gives padTop 0 and padLeft (480 − 320) /
                // 2 = 80, which decodeOutput subtracts before scaling.
                detectConfig.padTop = (inputHeight - h) / 2
                detectConfig.padLeft = (inputWidth - w) / 2
                m.postTranslate(detectConfig.padLeft.toFloat(), detectConfig.padTop.toFloat())
            }
            // The inverse maps each tensor position back to its bitmap position.
            m.invert(m)

            val start = System.currentTimeMillis()

            if (dynamicShape) {
                inputTensor.reshape(intArrayOf(1, 3, h, w))//动态形状
                session.reshape()
            }
            MNNImageProcess.convertBitmap(bmp, inputTensor, imageProcess, m)
            val imgPreProcTime = System.currentTimeMillis()

            session.run()

            val runModelTime = System.currentTimeMillis()

            // Each named output is decoded only if present and readable; its index in strides must
            // match that output's grid.
            val outputTensor646: NetInstance.Session.Tensor? = session.getOutput("646")
            val outputTensor759: NetInstance.Session.Tensor? = session.getOutput("759")
            val outputTensor872: NetInstance.Session.Tensor? = session.getOutput("872")

            val boxList = ArrayList<PolygonBox>()
            if (outputTensor646 != null) {
                outputTensor646.getFloatData()?.let {
                    boxList.addAll(
                        decodeOutput(
                            it, strides[0],
                            detectConfig, minSide
                        )
                    )
                }
            }
            if (outputTensor759 != null) {
                outputTensor759.getFloatData()?.let {
                    boxList.addAll(
                        decodeOutput(
                            it, strides[1],
                            detectConfig, minSide
                        )
                    )
                }
            }
            if (outputTensor872 != null) {
                outputTensor872.getFloatData()?.let {
                    boxList.addAll(
                        decodeOutput(
                            it, strides[2],
                            detectConfig, minSide
                        )
                    )
                }
            }

            val decodeTime = System.currentTimeMillis()

            val resList = nms(boxList, detectConfig.iouThres, detectConfig.maxDetNum)
            val nmsTime = System.currentTimeMillis()

            // Ratios up to 0.001 count as no expansion, and the NMS result is returned as is.
            if (detectConfig.expandRatio > 0.001) {
                val expendBoxList = ArrayList<PolygonBox>()
                for (box in resList) {
                    expendBoxList.add(box.expand(detectConfig.expandRatio.toDouble()))
                }
                return expendBoxList
            }

            return resList
        } catch (e: Throwable) {
            Logger.error("Yolo Polygon detect Error: $e")
        }

        return emptyList()
    }


    /**
     * Each cell holds numE floats: eight polygon coordinates (four x, y pairs relative to the
     * cell), an objectness logit and classNum class logits. Cells run anchor by anchor, then row,
     * then column.
     */
    @Throws(Exception::class)
    fun decodeOutput(
        array: FloatArray, stride: Float,
        detectConfig: DetectConfig, minSide: Int
    ): ArrayList<PolygonBox> {
        val res = ArrayList<PolygonBox>()
        val numE = classNum + 9
        if (array.size % (numE ) > 0) {
            throw Exception("invalid class number($classNum) for current model output size:" + array.size)
        }
        // Three anchors share a square grid: 108000 floats with numE 10 give n = 3600 and a 60×60
        // grid; a non-square count throws.
        val n = (array.size * 1f / numE / 3).toDouble()
        val rows = Math.sqrt(n).toFloat()
        val cols = rows.roundToInt()
        if (abs(rows - cols) >= 0.05) {
            throw Exception("invalid output size: " + array.size)
        }
        // The polygon points are in bitmap pixels, so the threshold is scaled to them too.
        val minSideThresh = (detectConfig.minValidScaleLen) * minSide * detectConfig.scale
        val scale = detectConfig.scale
        var index: Int

        // Starts one cell before zero so the increment at the top of the loop lands on each cell's
        // first float.
        var k = -numE
        for (i in 0..< 3) {
            for (j in 0..< cols) {
                for (l in 0..< cols) {
                    k += numE
                    index = k + 8 //9为类别置信度
                    val objConf = sigmoid(array[index])
                    // Objectness alone is checked first, so low cells skip the class loop.
                    if (objConf < detectConfig.confidenceThres) continue
                    // cls holds the array offset of the best class; subtracting 9 below gives the
                    // class index, so 9 becomes 0.
                    var cls = 9
                    var clsConf = sigmoid(array[k + 9])
                    for (m in 9..< numE ) {
                        val sigvalue = sigmoid(array[k + m])
                        if (sigvalue > clsConf) {
                            clsConf = sigvalue
                            cls = m
                        }
                    }

                    // The kept score is class times object confidence, so both must be high: 0.8 ×
                    // 0.5 = 0.4 fails a threshold of 0.5.
                    if ( clsConf * objConf  < detectConfig.confidenceThres) continue

                    val bbox = array.copyOfRange(k, k + 8)
                    //bbox 是相对单位，需要乘以网格步长stride
                    val polygon = ArrayList<Point>()
                    for (idx in 0..<bbox.size/2) {
                        // Cell offset plus column, times stride, minus padding, times scale:
                        // offset 0.5 in column 10 at stride 8 with padLeft 80 and scale 3 gives
                        // (84 − 80) × 3 = 12.
                        val x = ((bbox[idx*2] + l) * stride - detectConfig.padLeft) * scale
                        val y = ((bbox[idx*2+1] + j) * stride - detectConfig.padTop) * scale
                        polygon.add(Point(x.roundToInt(), y.roundToInt()))
                    }
                    val p = PolygonBox(objConf, cls-9, clsConf*objConf, polygon)
                    // Drops polygons whose shortest edge is below minValidScaleLen times the
                    // bitmap's shorter side.
                    if (p.minSegLen() < minSideThresh) continue
                    res.add(p)
                }
            }
        }

        return res
    }


    @Throws(Exception::class)
    public fun detectImage(image_path: String, config: DetectConfig?): List<PolygonBox> {
        // Missing or undecodable files throw to the caller rather than returning an empty list.
        if(!File(image_path).exists()){
            throw Exception("image file is not exists!")
        }
        val bitmap: Bitmap
        FileInputStream(image_path).use {
            bitmap = BitmapFactory.decodeStream(it) ?: throw Exception("image file can not be decoded!")
        }
        val res = detect(bitmap, config)
        // The bitmap was created here, so it is recycled once detect returns.
        if(!bitmap.isRecycled){
            bitmap.recycle()
        }
        return res
    }


    /**
     * Boxes are grouped by class, and each class is sorted by confidence; each box is checked
     * against every box its class kept so far. The total across all classes is capped at maxNum,
     * and a class's top box is added before the cap is checked.
     */
    public fun nms(boxList: ArrayList<PolygonBox>, iouThres: Float, maxNum: Int): ArrayList<PolygonBox> {
        val res = ArrayList<PolygonBox>()
        // mutableMapOf keeps insertion order, so classes are handled in the order their first box
        // appears.
        var typeBoxlist: MutableMap<Int, ArrayList<PolygonBox>> = mutableMapOf()

        for (box in boxList) {
            if(!typeBoxlist.containsKey(box.clsId)){
                val list = arrayListOf<PolygonBox>()
                typeBoxlist[box.clsId] = list
            }
            typeBoxlist[box.clsId]!!.add(box)
        }

        for (boxes in typeBoxlist.values) {
            val classBoxList = boxes.sortedWith(PolygonConfidenceComparator())

            // Each group holds at least one box, because a list is only created when a box is
            // added.
            var max = classBoxList[0]
            res.add(max)
            if (res.size >= maxNum) return res
            if(classBoxList.size == 1) continue
            var sublist = classBoxList.subList(1, classBoxList.size)
            // Geometry of every box kept for this class so far; it is never empty, so maxBy below
            // always finds one.
            val keptBuffers = arrayListOf(max.toPolygon())
            for (item in sublist) {
                var itemBuffer = item.toPolygon()
                // The kept box that overlaps this one most decides; boxes that intersect no kept
                // box are kept without computing the ratio.
                val maxBuffer = keptBuffers.maxBy { if (it.intersects(itemBuffer)) it.intersection(itemBuffer).area / (it.union(itemBuffer).area + 1e-6) else -1.0 }
                if(maxBuffer.intersects(itemBuffer)){
                    var inter  = maxBuffer.intersection(itemBuffer)
                    var union  = maxBuffer.union(itemBuffer)
                    // The 1e-6 keeps the ratio finite when the union has zero area.
                    var score =inter.area /(union.area+1e-6)  // iou
                    // An item is dropped when its IoU with the most-overlapping kept box reaches
                    // iouThres; overlap 40 over union 100 gives 0.4, which is kept under a 0.5
                    // threshold.
                    if(score < iouThres){
                        res.add(item)
                        keptBuffers.add(itemBuffer)
                        if (res.size >= maxNum) return res
                    }
                }
                else {
                    res.add(item)
                    keptBuffers.add(itemBuffer)
                    if (res.size >= maxNum) return res
                }
            }
        }
        return res
    }


    /**
     * Maps a logit to the range 0–1; 0 gives 0.5.
     */
    private fun sigmoid(x: Float): Float {
        return 1.0f / (1.0f + kotlin.math.exp((-x).toDouble()).toFloat())
    }


    /**
     * The interpreter is released, so isReady turns false and getInstance builds a fresh detector;
     * its session and input go with it, so detect throws instead of using them.
     */
    fun release() {
        interpreter?.let {
            it.release()
            interpreter = null
        }
        // Cleared even when interpreter was already null, so detect's check fails after any
        // release.
        session = null
        inputTensor = null
    }

    fun isReady(): Boolean {
        // False when the interpreter is missing or reports itself inactive.
        return  interpreter?.isActive() ?: false
    }
}
