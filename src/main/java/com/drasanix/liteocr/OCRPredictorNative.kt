/*
 * Wraps a native OCR engine behind a handle. Construction loads libNative once per process and
 * calls init with the config. detect sends a bitmap to forward and decodes the flat float result
 * into OcrShape objects, and close releases the handle. detectStructure uses a separate native
 * analysis that takes no handle.
 */
package com.drasanix.liteocr

import android.graphics.Bitmap
import logging.Logger
import java.util.concurrent.atomic.AtomicBoolean
import model.OcrShape
import org.acra.ktx.sendWithAcra

/**广义模型，需要在 Native C++ 初始化。 */
open class OCRPredictorNative(config: PredictorConfig) {
    var nativeHandle: Long = 0
    /**
     * These settings are read once by the init block; changing them after construction has no
     * effect.
     */
    class PredictorConfig {
        var threadNum = 0
        var maxSideLen = 0
        var boxScoreThresh = 0f
        var detModelPath : String? = null
        var recModelPath : String? = null
        var dictPath : String? = null
    }

    external fun init(
        detModelPath: String?,
        recModelPath: String?,
        dictPath: String?,
        threadNum: Int,
        maxSideLen: Int,
        boxScoreThresh: Float
    ): Long

    external fun forward(
        nativeHandle: Long, origin: Bitmap, destWidth: Int, destHeight: Int, orientation: Int
    ): FloatArray // per shape: [point count][char count][score][point x,y pairs][char indices][label][label score]
    
    /** Returns [whitePct * 100, tan0Rate * 100, vertLineNum, horzLineNum, intxnPtnNum], or null on failure. */
    private external fun analyzeStructInner(bitmap: Bitmap): IntArray?

    fun detectStructure(bitmap: Bitmap): DocStructRes {
        // A null native result becomes an error result rather than an exception.
        val arr = analyzeStructInner(bitmap) ?: return DocStructRes("detect fail")
        return DocStructRes(arr)
    }

    fun close() {
        // Zeroing the handle after release keeps a second close from releasing it again.
        if (nativeHandle > 0) {
            release(nativeHandle)
            nativeHandle = 0
        }
    }

    /**
     * Reads one record starting at its score, just after the two counts: the score, ptCount x,y
     * pairs rounded to ints, chCount rounded character indices, then the label and the label
     * score.
     */
    fun readShape(floats: FloatArray, offset: Int, ptCount: Int, chCount: Int): OcrShape {
        var n = offset
        val shape = OcrShape()
        shape.setScore(floats[n ++])
        for (i: Int in 0 until ptCount) {
            val x = floats[i * 2 + n]
            val y = floats[i * 2 + 1 + n]
            shape.addPoint(Math.round(x), Math.round(y))
        }
        n += ptCount * 2

        for (i: Int in 0 until chCount) {
            shape.addCharIndex(Math.round(floats[i + n]))
        }
        n += chCount
        shape.setClsLabel(floats[n++])
        shape.setClsScore(floats[n++])
        return shape
    }

    fun parseShapes(floats: FloatArray): ArrayList<OcrShape> {
        var index = 0
        val shapes = ArrayList<OcrShape>()
        while (index < floats.size) {
            val ptCount = Math.round(floats[index ++])
            val chCount = Math.round(floats[index ++])
            shapes.add(readShape(floats, index, ptCount, chCount))
            // Steps past the record body: the pairs, the indices and the three single floats. For
            // example, 4 points and 2 chars take 2 + 8 + 2 + 3 = 15 floats in all, so the next
            // header starts 15 floats after this one.
            index += ptCount * 2 + chCount + 3
        }
        return shapes
    }

    fun detect(sourceImage: Bitmap, destWidth: Int, destHeight: Int, orientation: Int): ArrayList<OcrShape> {
        return parseShapes(
            forward(
                nativeHandle, sourceImage, destWidth, destHeight, orientation
            )
        )
    }
    
    /**
     * This runs after nativeHandle's initializer, so the handle returned by init replaces the 0.
     */
    init {
        loadNativeLib()
        nativeHandle = init(
            config.detModelPath, config.recModelPath, config.dictPath,
            config.threadNum, config.maxSideLen, config.boxScoreThresh
        )
        Logger.debug("load success $nativeHandle")
    }

    external fun release(nativeHandle: Long)
    companion object {
        private val loaded = AtomicBoolean()

        fun loadNativeLib() {
            // The flag is set before loading, so only the first caller tries System.loadLibrary,
            // and it stays set if loading throws.
            if (!loaded.get() && loaded.compareAndSet(false, true)) {
                try {
                    System.loadLibrary("Native")
                } catch ( t: Throwable) {
                    t.sendWithAcra()
                    throw RuntimeException(
                        "Load libNative.so failed, please check it exists in apk file.", t
                    )
                }
            }
        }
    }
}
