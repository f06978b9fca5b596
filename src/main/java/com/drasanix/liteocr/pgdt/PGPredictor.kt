/*
 * Runs page-polygon detection off the main thread and reports the result on the main thread. The
 * constructor starts a HandlerThread and queues a load message (10). predict wraps the bitmap in
 * an ImageBinder and queues a run message (20). The work handler runs PGSyncPredictor, stores the
 * result in the shared boxes field and posts a result code to mainHandler, which hands the boxes
 * to the listener. One looper handles messages in order, so the load queued by the constructor
 * runs before any predict request.
 */
package com.drasanix.liteocr.pgdt

import android.content.Context
import android.graphics.Bitmap
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.drasanix.liteocr.OcrListeners.PageDetListener
import com.drasanix.pagedt.PolygonBox
import timber.log.Timber

class PGPredictor {
    /**
     * Wrapping the bitmap lets it travel in the message Bundle through putBinder; the work handler
     * casts it back.
     */
    class ImageBinder(val bitmap: Bitmap) : Binder()

    val context: Context
    var predictor: PGSyncPredictor? = null
    private lateinit var workThread: HandlerThread
    private lateinit var workHandler: Handler
    /**
     * Written on the work thread by onRunModel and read on the main thread when result code 0
     * arrives; it is null after a failed run.
     */
    private var boxes: List<PolygonBox>? = null

    /**
     * Only one listener is held, so a predict call made before the previous one completes replaces
     * it, and both results then go to the newer listener.
     */
    private var listener: PageDetListener? = null

    constructor(context: Context) {
        this.context = context
        workThread = HandlerThread("PGPredictor")
        workThread.start()

        // 10: load model, 20: run model
        workHandler = object : Handler(workThread.looper) {
            override fun handleMessage(msg: Message) {
                when(msg.what) {
                    10 -> {
                        if(!onLoadModel(context)) {
                            // With no predictor, a later run's predictor!! throws, and onRunModel
                            // turns that into a failed run.
                            predictor = null
                        }
                    }
                    20 -> {
                        val bd = msg.data
                        val bm = bd.getBinder("bitmap") as ImageBinder?
                        bm ?: run {
                            // 23 reaches mainHandler as type 20 with code 3.
                            mainHandler.sendEmptyMessage(msg.what + 3)
                            return
                        }
                        onRunModel(bm.bitmap)
                        // Sent even when onRunModel failed; the listener then receives no boxes.
                        mainHandler.sendEmptyMessage(msg.what + 0)
                    }
                    else -> {
                        Timber.i("[page sender]unsupport msg type: ${msg.what}")
                    }
                }
            }
        }


        workHandler.sendEmptyMessage(10)
    }

    fun onDestory() {
        // Released on the work thread, after the run it may be in; quitSafely still handles it.
        workHandler.post { predictor?.releaseModel() }
        workThread.quitSafely()
    }

    fun onLoadModel(context: Context): Boolean {
        if(predictor == null) {
            predictor = PGSyncPredictor(false)
        }
        return predictor!!.init(context)
    }

    fun onRunModel(bitmap: Bitmap): Boolean {
        try {
            boxes = predictor!!.runModel(bitmap)
        }catch (e:Exception) {
            Timber.e(e, "run model error")
            boxes = null
            return false
        }
        return true
    }

    /**
     * Property initializers run before the secondary constructor's body, so this handler exists
     * before the work thread can post to it.
     */
    val mainHandler:Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // msg.what = request type (tens) + result code (units): 0 finished, 3 error
            val type = msg.what / 10 * 10
            val code = msg.what % 10
            when(type) {
                10 -> {}
                20 -> {
                    when(code) {
                        3 -> {
                            listener?.complete(listOf(), "bitmap is required!")
                        }
                        0 -> {
                            listener?.complete(boxes ?: listOf())
                        }
                    }
                }
                else -> {
                    Timber.e("unsupport request msg type: $type")
                }
            }
        }
    }

    fun predict(bitmap: Bitmap, listener: PageDetListener?) {
        this.listener = listener

        val msg = Message()
        msg.what = 20
        val bd = Bundle()
        bd.putBinder("bitmap", ImageBinder(bitmap))
        msg.data = bd
        workHandler.sendMessage(msg)
    }
}
