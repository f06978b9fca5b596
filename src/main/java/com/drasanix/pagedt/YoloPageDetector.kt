/*
 * Detects page outlines as four-point polygons with an MNN YOLO model loaded from an app asset.
 * The constructor builds a two-thread CPU session in fp16 and takes its fixed input tensor.
 * predictImage letterboxes the bitmap onto a 480x480 canvas and runs the session. It decodes each
 * of three output heads with handleYoloOutpt into polygons in source-bitmap pixels, then thins
 * them with polygonNMS and optionally expands them. The scale and padding that predictImage writes
 * into its own DetectConfig are what handleYoloOutpt uses to undo the letterbox. getInstance keeps
 * one shared detector and rebuilds it once it is no longer active.
 */
package com.drasanix.pagedt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import com.drasanix.pagedt.mnn.MNNForwardType
import com.drasanix.pagedt.mnn.MNNImageProcess
import com.drasanix.pagedt.mnn.MNNNetInstance
import com.drasanix.unibase.AdrUtils
import java.io.File
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class YoloPageDetector(context: Context, private val modelName: String?=null) {
    private val classNum = 1
    /**
     * One stride per output head, in the order predictImage reads them; each output cell spans
     * that many input pixels.
     */
    private val anchorStrides = floatArrayOf(8f, 16f, 32f)

    private val inputWidth = 480
    private val inputHeight = 480
    private val fixedSize = true

    private val threadCount = 2
    private val imageConfig = MNNImageProcess.Config()
    private val defaultConfig = DetectConfig()
    private var dynamicInput = false

    private var netInstance: MNNNetInstance? = null
    private var session: MNNNetInstance.Session? = null
    private var inputTensor: MNNNetInstance.Session.Tensor? = null

    init {
        imageConfig.mean = floatArrayOf(0.0f, 0.0f, 0.0f)
        // Zero mean and 1/255 scaling give the model RGB values in 0..1.
        imageConfig.normal = floatArrayOf(1/255.0f, 1/255.0f, 1/255.0f)
        imageConfig.dest = MNNImageProcess.Format.RGB
        imageConfig.wrap = MNNImageProcess.Wrap.ZERO
        imageConfig.filter = MNNImageProcess.Filter.BILINEAL

        val modelAdrPath = AdrUtils.getAssetFile(context, modelName?:"polygon_best_fixed.mnn").absolutePath

        // If the net or session cannot be created, inputTensor stays null and every predictImage
        // call throws.
        netInstance = MNNNetInstance.createFromFile(modelAdrPath)
        netInstance?.let {
            val config = MNNNetInstance.Config()
            config.numThread = threadCount
            config.forwardType = MNNForwardType.FORWARD_CPU.type
            config.useFp16 = true
            session = it.createSession(config)
            session?.let {
                if(fixedSize)
                    inputTensor = it.getInput(null)
            }
        }
    }

    fun sigmoid(v:Float): Float {
        // Maps raw logits to 0..1 so they can be compared with confidenceThres.
        return (1/(1+exp(-v)))
    }

    /**
     * Decodes one head's flat output, laid out as 3 anchor layers of gridNum x gridNum cells in
     * row-major order with completeClsNum floats each. It keeps cells whose objectness and
     * combined score both reach confidenceThres and whose shortest side is long enough, and throws
     * when the size fits no square grid.
     */
    @Throws(Exception::class)
    fun handleYoloOutpt(array:FloatArray, anchorStride:Float, detectConfig: DetectConfig, longSide:Int):ArrayList<PolygonBox> {
        // per cell: 8 polygon offsets, objectness, class scores
        val completeClsNum = classNum + 9
        if(array.size % completeClsNum > 0)
            throw Exception("invalid class number($classNum) for current model output size:${array.size}")

        // A 60x60 grid gives 3 * 3600 * 10 = 108000 floats, and sqrt(108000 / 10 / 3) = 60; a
        // result 0.05 or more away from a whole number means the layout does not match.
        val gridLen = sqrt(array.size*1.0f / completeClsNum / 3)
        val gridNum = gridLen.roundToInt()
        if (abs(gridLen - gridNum) >= 0.05)
            throw Exception("invalid output size: ${array.size}")

        // The points below are in source pixels, so the threshold is scaled to them too.
        val minLengthForValid = detectConfig.minValidScaleLen * longSide * detectConfig.scale
        // With a 320x480 resize, longSide is 320 and scale is 3, so the threshold is
        // minValidScaleLen * 960, a share of the source's 960-pixel width.
        val scale = detectConfig.scale

        val ret = ArrayList<PolygonBox>()
        // Starting one cell before zero and advancing first keeps offset in step with the cell,
        // even when a check below skips it.
        var offset = -completeClsNum
        for (layerIdx in 0 until 3) {
            for (yIdx in 0 until gridNum) {
                for (xIdx in 0 until gridNum) {
                    offset += completeClsNum
                    val conf = sigmoid(array[offset+8])
                    if (conf < detectConfig.confidenceThres)
                        continue

                    // With classNum 1 the loop below never runs, so the class score is
                    // array[offset + 9] and clsId is 0.
                    var preCls_idx = 9
                    var preCls_max = sigmoid(array[offset+9])
                    var preCls_i = 10
                    while (preCls_i < completeClsNum) {
                        val vv = sigmoid(array[offset+preCls_i])
                        if (vv > preCls_max) {
                            preCls_max = vv
                            preCls_idx = preCls_i
                        }
                        preCls_i += 1
                    }
                    val combineConf = preCls_max * conf
                    if (combineConf < detectConfig.confidenceThres)
                        continue

                    val tmp:FloatArray = array.copyOfRange(offset, offset+8)
                    val points = ArrayList<Point>()
                    for (j in 0 until tmp.size / 2) {
                        // Worked: a 960x1440 bitmap gets ratio 1/3, a 320x480 resize, padLeft 80
                        // and scale 3; an x offset of 0.5 in cell 10 at stride 16 gives ((0.5 +
                        // 10) * 16 - 80) * 3 = 264.
                        val x = ((tmp[j*2] + xIdx) * anchorStride - detectConfig.padLeft) * scale
                        val y = ((tmp[j*2+1] + yIdx) * anchorStride - detectConfig.padTop) * scale
                        points.add(Point(x.roundToInt(), y.roundToInt()))
                    }

                    val ret1 = PolygonBox(conf = conf,
                        clsId = preCls_idx - 9,
                        clsProb = combineConf,
                        points = points)

                    // Drops polygons whose minSegLen is below minValidScaleLen times longSide in
                    // source pixels.
                    if(ret1.minSegLen() < minLengthForValid)
                        continue

                    ret.add(ret1)
                }
            }
        }
        return ret
    }

    /**
     * For each class, keeps the highest-conf box, then each next box in descending conf whose IoU
     * with every box already kept for that class is below iouThres. It stops once maxDetNum boxes
     * are collected across all classes. Classes are handled in the order their first box appears,
     * and conf here is objectness, not the combined score.
     */
    fun polygonNMS(boxList: ArrayList<PolygonBox>, iouThres:Float, maxDetNum:Int): ArrayList<PolygonBox> {
        val resBoxes = ArrayList<PolygonBox>()
        val classIndexMap = LinkedHashMap<Int?, ArrayList<PolygonBox>>()
        for(b in boxList) {
            classIndexMap.getOrPut(b.clsId) { ArrayList<PolygonBox>() }.add(b)
        }
        for(inxs in classIndexMap.values) {
            val sortedBoxes = inxs.sortedByDescending { it.conf }
            val finalBox = sortedBoxes[0]
            resBoxes.add(finalBox)

            // The limit is checked after adding, so a non-empty boxList always yields at least one
            // box; with maxDetNum 1 the result is the top box of the first class met.
            if(resBoxes.size >= maxDetNum)
                break
            if(inxs.size == 1)
                continue

            val boxesFilter = sortedBoxes.subList(1, sortedBoxes.size)
            val keptPolys = arrayListOf(finalBox.toPolygon())
            // The sequence is lazy, so each box is filtered only after earlier ones have been
            // added to keptPolys in forEach, which lets a newly kept box suppress later ones.
            boxesFilter.asSequence().filter { pbox ->
                val poly1 = pbox.toPolygon()
                // Each remaining box is compared with every box its class kept so far; 1e-6 keeps
                // a zero-area union from dividing by zero.
                return@filter keptPolys.all { poly0_ -> !poly0_.intersects(poly1) || (poly0_.intersection(poly1).area / (poly0_.union(poly1).area+1e-6)) < iouThres }
            }.forEach {
                keptPolys.add(it.toPolygon())
                resBoxes.add(it)
                if(resBoxes.size >= maxDetNum)
                    return resBoxes
            }
        }

        return resBoxes
    }

    @Throws(Exception::class)
    fun predictImage(image_path:String, config:DetectConfig?): List<PolygonBox> {
        val file = File(image_path)
        if(!file.exists()) throw Exception("image file is not exists!")

        // decodeStream returns null for undecodable data, which becomes an exception here; use
        // closes the stream either way.
        val bitmap: Bitmap = file.inputStream().use { BitmapFactory.decodeStream(it) }
            ?: throw Exception("image file can not be decoded!")
        val boxes = predictImage(bitmap, config)

        // The bitmap was created in this method, so it is recycled here once detection has
        // finished.
        if (!bitmap.isRecycled) bitmap.recycle()
        return boxes
    }


    fun release() {
        netInstance?.let {
            it.release()
            netInstance = null
        }
        // The session and its input go with the net, so predictImage throws instead of using them.
        session = null
        inputTensor = null
    }

    /**
     * Throws only when the tensor or session is missing; any later error is logged and gives an
     * empty list.
     */
    fun predictImage(bmp:Bitmap, config:DetectConfig?): List<PolygonBox> {

        if(inputTensor == null || session == null) {
            throw Exception("mInputTensor not initialized")
        }

        try {
            // A new DetectConfig built from the caller's or the default one receives the scale and
            // padding below, so those writes never land on defaultConfig.
            val detConfig = DetectConfig(config?:defaultConfig)

            val matrix = Matrix()
            // The uniform scale fits the whole bitmap inside 480x480, and the shorter side is
            // padded equally on both sides.
            val ratio = min(inputWidth*1f/bmp.width,inputHeight*1f/bmp.height)
            matrix.postScale(ratio,ratio)
            detConfig.scale = 1 / ratio

            val newW = (bmp.width * ratio).roundToInt()
            val newH = (bmp.height * ratio).roundToInt()
            // maxSz is the shorter resized side and goes to handleYoloOutpt as longSide.
            val maxSz = min(newW, newH)

            if(!dynamicInput) {
                detConfig.padTop = (inputHeight-newH)/2
                detConfig.padLeft = (inputWidth-newW)/2

                matrix.postTranslate(detConfig.padLeft.toFloat(), detConfig.padTop.toFloat())
            }

            matrix.invert(matrix) // image process的坐标于src的mapper

            val t1 = System.currentTimeMillis()

            // When dynamicInput is set, the tensor and session are resized to the scaled bitmap
            // and no padding is applied.
            if(dynamicInput) {
                val shape = intArrayOf(1, 3, newH, newW)
                inputTensor!!.reshape(shape)
                this.session!!.reshape()
            }

            MNNImageProcess.convertBitmap(bmp, inputTensor!!, imageConfig, matrix)
            val t2 = System.currentTimeMillis()
            session!!.run()
            val t3 = System.currentTimeMillis()

            val p2 = session!!.getOutput("646")
            val p3 = session!!.getOutput("759")
            val p4 = session!!.getOutput("872")

            val rets = ArrayList<PolygonBox>()
            // Each output goes with the stride at the same position in anchorStrides; a missing
            // output or null data adds nothing.
            p2?.let { output ->
                output.floatData?.let {
                    rets.addAll(handleYoloOutpt(it, anchorStrides[0], detConfig, maxSz))
                }
            }
            p3?.let { output ->
                output.floatData?.let {
                    rets.addAll(handleYoloOutpt(it, anchorStrides[1], detConfig, maxSz))
                }
            }
            p4?.let { output ->
                output.floatData?.let {
                    rets.addAll(handleYoloOutpt(it, anchorStrides[2], detConfig, maxSz))
                }
            }
            val t4 = System.currentTimeMillis()

            val bxs = polygonNMS(rets, detConfig.iouThres, detConfig.maxDetNum)
            val t5 = System.currentTimeMillis()

            // Expansion applies only after NMS, to the boxes that survived it.
            if(detConfig.expandRatio > 0.001) {
                val expands = ArrayList<PolygonBox>()
                for(idx in bxs.indices) {
                    expands.add(bxs[idx].expand(detConfig.expandRatio.toDouble()))
                }
                return expands
            }

            return bxs
        }catch (e:Throwable) {
            Timber.e("Yolo Polygon detect Error: $e")
            return listOf<PolygonBox>()
        }
    }
    fun isActive(): Boolean {
        // False once released, which makes getInstance build a new detector.
        return netInstance?.let { it.isActive() }?: false
    }

    companion object {
        private val TAG = "YoloPageDetector"
        var instance: YoloPageDetector? = null

        /**
         * Synchronized so that concurrent callers share one detector; a detector whose net is
         * missing or inactive is replaced by a new one built from the given context.
         */
        @Synchronized fun getInstance(context: Context): YoloPageDetector {
            if(instance == null || !instance!!.isActive()) {
                instance = YoloPageDetector(context)
            }
            return instance!!
        }
    }

}
