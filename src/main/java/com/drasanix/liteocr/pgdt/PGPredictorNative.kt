/*
 * Wraps a native page-detection model behind JNI. Constructing it loads libNative once per process
 * and creates a native predictor, whose handle is kept in nativeHandle. predict passes a bitmap
 * and the PageDetector.Param values to the native run with that handle, and close frees it. After
 * close the handle is 0, and predict still passes that 0 to run.
 */
package com.drasanix.liteocr.pgdt

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger
import org.acra.ktx.sendWithAcra
import pagedetect.PageDetector

open class PGPredictorNative(config: Config) {

    var nativeHandle: Long = 0

    init {
        loadNativeLibrary()
        // The input shape is fixed at 3 by 480 by 480 with a batch of 1. Only the model path,
        // thread count and device come from config.
        nativeHandle = init(config.modelPath, intArrayOf(3, 480, 480), 1,
            config.threads, config.device)
        Logger.debug("load success $nativeHandle")
    }

    fun close() {
        // Only a positive handle is released. It is zeroed afterwards, so a second close does
        // nothing.
        if (nativeHandle > 0) {
            release(nativeHandle)
            nativeHandle = 0
        }
    }

    public fun predict(bitmap: Bitmap, param: PageDetector.Param): FloatArray? {
        return run(
            nativeHandle,
            bitmap,
            param.scaleWidth,
            param.scaleHeight,
            param.scoreThreshold,
            param.shortSide,
            param.paddingFactor,
        )
    }

    class Config {
        var modelPath: String? = null
        var device: Int = 0
        var threads: Int = 2

        var scoreThreshold: Float = 0.5F

    }

    companion object {
        private val loaded = AtomicBoolean()

        fun loadNativeLibrary() {
            // The plain get skips the compare-and-set once the library is loaded, and
            // compareAndSet lets only one thread attempt the load. The flag is set before loading,
            // so after a failed load later calls neither retry nor throw.
            if (!loaded.get()) {
                if (loaded.compareAndSet(false, true)) {
                    try {
                        System.loadLibrary("Native")
                    } catch (e: Throwable) {
                        e.sendWithAcra()
                        throw RuntimeException(
                            "Load libNative.so failed, please check it exists in apk file.",
                            e
                        )
                    }
                }
            }
        }
    }

    external fun init(
        modelPath: String?,
        inputShape: IntArray,
        inputBatchSize: Int,
        threads: Int,
        device: Int,
    ): Long

    external fun release(nativePtr: Long)

    external fun run(
        nativePtr: Long,
        bitmap: Bitmap,
        scaleWidth: Float,
        scaleHeight: Float,
        scoreThreshold: Float,
        shortSide: Int,
        paddingFactor: Float,
    ): FloatArray?

}
