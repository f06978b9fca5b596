/*
 * Wraps the native page detector for synchronous calls. init resolves the bundled model asset to a
 * file and builds a PGPredictorNative from its path. runModel then turns the detector's flat float
 * output into PolygonBox objects. init and releaseModel set and clear initialized, and runModel
 * returns an empty list whenever it is false.
 */
package com.drasanix.liteocr.pgdt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import com.drasanix.pagedt.PolygonBox
import com.drasanix.unibase.AdrUtils
import kotlin.math.roundToInt
import pagedetect.PageDetector

class PGSyncPredictor {
    private var async = false
    private var nativePredictor: PGPredictorNative? = null
    private var initialized = false

    private var modelPath: String = ""
    private var modelName: String = ""
    private val modelAssetPath = "models/page_dt/page_detecter.nb"

    constructor(async: Boolean) {
        this.async = async
    }

    fun init(appCtx: Context): Boolean {
        // Closing any earlier native predictor first lets init be called again without two models
        // open.
        releaseModel()
        val modelAssestFile = AdrUtils.getAssetFile(appCtx, modelAssetPath)

        modelPath = modelAssestFile.absolutePath
        modelName = modelAssestFile.name
        val modelConfig = PGPredictorNative.Config().apply {
            modelPath = this@PGSyncPredictor.modelPath
        }
        nativePredictor = PGPredictorNative(modelConfig)
        initialized = true
        return true
    }

    fun releaseModel() {
        nativePredictor?.close()
        nativePredictor = null
        initialized = false
    }

    fun runModel(bitmap:Bitmap, config: RunConfig?=null):List<PolygonBox> {
        val polyboxs = ArrayList<PolygonBox>()

        // Before init, or after releaseModel, no native call is made.
        if(!initialized) {
            return polyboxs
        }

        // Without a config, the defaults give a 0.5 threshold and no expansion; a 960x1440 bitmap
        // then gets scales 2.0 and 3.0 below.
        val runConfig = config?:RunConfig()
        // The model sees a 480x480 input; the scales map its coordinates back to the bitmap's pixels.
        val param = PageDetector.Param(
            bitmap.width / 480f, bitmap.height / 480f, runConfig.confThres, 480, runConfig.expandRatio
        )
        // A null result becomes an empty array, whose loop range 0 until -10 is empty; in general
        // i stays below size - 10, so 22 floats give i = 0 and 11, while 21 floats give only i =
        // 0.
        val out = nativePredictor!!.predict(bitmap, param) ?: floatArrayOf()
        // 11 floats per box: 4 points (x, y), conf, class id, combined conf
        for(i in 0 until out.size-10 step 11) {
            val pts = ArrayList<Point>()
            for(j in 0 until 4)
                pts.add(Point(out[i+j*2].roundToInt(), out[i+j*2+1].roundToInt()))
            val box = PolygonBox(out[i+8], out[i+9].roundToInt(), out[i+10], pts)

            polyboxs.add(box)
        }


        return polyboxs
    }

    /**
     * Only confThres and expandRatio are passed to the native Param.
     */
    class RunConfig {
        val confThres = 0.5f
        val iouThres = 0.4f
        val maxDetNum = 1
        val expandRatio = 0.0f
        val minValidScaleLen = 0.18f
    }
}
