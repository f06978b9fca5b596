/*
 * Wraps one OCRPredictorNative engine and keeps state between calls. init loads the engine,
 * inputImage must be set before runModel, and results stay in ocrResultList and outputResult until
 * the next run. init releases any earlier engine first, so calling it again reloads the models.
 * runModel computes a target size whose longer side is at most maxSideLen, never enlarging. It
 * drops detections without four corners, decodes each line through dict and orders the lines with
 * TextSorter.
 */
package com.drasanix.liteocr

import android.content.Context
import android.graphics.Bitmap
import com.drasanix.unibase.AdrUtils
import logging.Logger
import java.io.File
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The OCR engine as OcrPredictor drives it: copies the detection and recognition models and the
 * dictionary out of the assets, runs OCRPredictorNative on the image scaled to maxSideLen, reads
 * the char indices through the dictionary and joins the text lines in reading order.
 */
class Predictor {
    var isLoaded = false
    /**
     * Longer-side limit in pixels, used when runModel gets no positive value.
     */
    var defMaxSizeLen = 960
    lateinit var inputImage: Bitmap
    var ocrResultList: List<TextSorter.RectBlock> = listOf()
    var outputResult = ""
    /** The engine draws no result image: null, so callers draw the blocks themselves. */
    var outputImage: Bitmap? = null
    /**
     * Both timestamps are set only by a run that has an engine; an early return leaves them as
     * they were.
     */
    var runStartTime = Date()
    var runEndTime = Date()

    private var engine: OCRPredictorNative? = null
    /** Index 0 is the CTC blank, 1..n the dictionary's lines, n + 1 the space. */
    private var dict: List<String> = listOf()

    fun init(context: Context): Boolean {
        releaseModel()
        try {
            val config = OCRPredictorNative.PredictorConfig().apply {
                threadNum = 2
                maxSideLen = defMaxSizeLen
                boxScoreThresh = 0.5f
                detModelPath = AdrUtils.getAssetFile(context, DET_MODEL).absolutePath
                recModelPath = AdrUtils.getAssetFile(context, REC_MODEL).absolutePath
                dictPath = AdrUtils.getAssetFile(context, DICT).absolutePath
            }
            // Read from the same copy on disk that the engine is given, so decode maps indices to
            // the same lines.
            dict = File(config.dictPath!!).readLines()
            engine = OCRPredictorNative(config)
            // A handle of 0 or below means the native side did not load.
            isLoaded = engine!!.nativeHandle > 0
        } catch (e: Exception) {
            Logger.error(e, "load ocr model error")
            isLoaded = false
        }
        return isLoaded
    }

    fun releaseModel() {
        // Does nothing when no engine is loaded; after it, runModel returns false until init
        // succeeds again.
        engine?.close()
        engine = null
        isLoaded = false
    }

    /** runCls is the angle classifier flag (1/0); maxSideLen <= 0 takes defMaxSizeLen. */
    fun runModel(runCls: Int, maxSideLen: Int): Boolean {
        // Without an engine it returns false and keeps the previous results. inputImage must be
        // set first, since reading an unset lateinit throws.
        val engine = engine ?: return false
        runStartTime = Date()
        val img = inputImage
        val side = if (maxSideLen > 0) maxSideLen else defMaxSizeLen
        // Example: with side 960, a 3000x2000 image gets ratio 0.32 and a target of 960x640; an
        // 800x600 image gets min(1, 1.2)=1 and keeps its size.
        val ratio = min(1f, side.toFloat() / max(img.width, img.height))
        // max(1, …) keeps a thin image from rounding to a zero side. Example: 5000x1 at ratio
        // 0.192 gives a height of 0.192, which rounds to 0 and is kept as 1.
        val w = max(1, (img.width * ratio).roundToInt())
        val h = max(1, (img.height * ratio).roundToInt())
        // The bitmap goes in as it is, with w and h beside it; it is not resized here.
        val blocks = engine.detect(img, w, h, runCls)
            .filter { it.points.size == 4 }
            .map { TextSorter.RectBlock(OcrBox(it.points, decode(it.charIndices), it.score)) }
            .toMutableList()
        outputResult = TextSorter.joinBlocks(blocks, true)
        ocrResultList = blocks
        runEndTime = Date()
        return true
    }

    fun analyzeStruct(bitmap: Bitmap): DocStructRes {
        // Without an engine, a DocStructRes made from the message comes back instead of an
        // exception.
        return engine?.detectStructure(bitmap) ?: DocStructRes("ocr model is not loaded")
    }

    private fun decode(indices: List<Int>): String {
        val sb = StringBuilder()
        indices.forEach {
            // Example: dict ["a","b","c"] and indices [0,2,4,1] give "b a". 0 is skipped, 2 gives
            // "b", 4 (size plus one) gives a space and 1 gives "a"; any other index is dropped.
            when (it) {
                in 1..dict.size -> sb.append(dict[it - 1])
                dict.size + 1 -> sb.append(' ')
            }
        }
        return sb.toString()
    }

    companion object {
        const val DET_MODEL = "models/ocr/det_db.nb"
        const val REC_MODEL = "models/ocr/rec_crnn.nb"
        const val DICT = "models/ocr/ppocr_keys.txt"
    }
}
