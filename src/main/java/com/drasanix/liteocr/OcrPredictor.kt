/*
 * Runs OCR and document-structure analysis on a background HandlerThread and delivers results on
 * the main thread. Public calls pack the bitmap, options and listener into a Message for the
 * worker handler. The worker calls the Predictor, then posts a message to the main handler whose
 * code is the request code plus a status digit. That message carries the same listener, and the
 * main handler builds the result and calls it. Model loading is the first worker message, so
 * requests queue behind it, and a single instance is kept in the companion object.
 */
package com.drasanix.liteocr

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.drasanix.liteocr.OcrListeners.DocStructHandler
import com.drasanix.liteocr.OcrListeners.OcrComplateListener
import com.drasanix.unibase.UniAppApplication
import timber.log.Timber
import java.text.SimpleDateFormat

class OcrPredictor(val context: Context) {
    /**
     * Written on the worker thread by model loading and read on the main thread by the result
     * handler and predict, hence volatile.
     */
    @Volatile
    var predictor: Predictor? = null

    private val mainHandler :Handler
    private val workerHandler :Handler

    private val thread = HandlerThread("OcrPredictor")

    /**
     * Holds the latest structure result: the worker stores it before posting code 30, and the main
     * handler reads it when that message arrives.
     */
    private var structResult = DocStructRes("empty")

    /**
     * Used by the short predict overload when no predictor exists, and overwritten by each full
     * predict call.
     */
    private var maxSideLen = 1200

    init {
        mainHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Codes are the request type times ten plus a status digit: 23 splits into 20 and
                // 3, which reports a missing image.
                val what = msg.what / 10 * 10
                val subType = msg.what % 10
                // Each request's listener travels with it, in obj, to its result message.
                val ocrListener = msg.obj as? OcrComplateListener
                // Only the listener matching the request type survives the safe cast; the other
                // becomes null.
                val docStructListener = msg.obj as? DocStructHandler
                when (what) {
                    // Load completion is never posted to this handler; this case only keeps code
                    // 10 out of the error log.
                    10 -> Unit
                    20 -> when (subType) {
                        0 -> {
                            // On success the output is read straight from the shared predictor,
                            // which the run that posted this message filled in. Start and end
                            // times are stamped to the millisecond.
                            val ocrResult: OcrResult = OcrResult(
                                    predictor!!.ocrResultList,
                                    predictor!!.outputResult,
                                    predictor!!.outputImage,
                                    "2.1.1"
                                ).apply {
                                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                                    startTime = formatter.format(predictor!!.runStartTime)
                                    endTime   = formatter.format(predictor!!.runEndTime)
                                }
                            ocrListener?.complete(ocrResult)
                        }
                        1 -> ocrListener?.complete(OcrResult(1, "load ocr model fail"))
                        2 -> ocrListener?.complete(OcrResult(2, "run ocr model fail"))
                        3 -> ocrListener?.complete(OcrResult(3, "ocr model require a image"))
                    }
                    30 -> when (subType) {
                        0 -> docStructListener?.complete(structResult)
                        3 -> docStructListener?.complete(DocStructRes("bitmap is required!"))
                    }
                    else -> Timber.e("unsupport request msg type: $what")
                }
            }
        }

        // The thread must be started before its looper is read on the next line, or the handler
        // would have no looper.
        thread.start()
        workerHandler = object: Handler(thread.looper) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // A failed load drops the predictor, so later OCR requests are answered with
                    // status 1.
                    10 -> if (!onLoadModel(context)) predictor = null
                    20 -> {
                        val data = msg.data
                        if (predictor == null) {
                            mainHandler.obtainMessage(msg.what + 1, msg.obj).sendToTarget()
                        }
                        else {
                            // The bundle stays in-process, so getBinder returns the ImageBinder
                            // the caller stored. If it is absent, status 3 is posted and the
                            // return ends handleMessage.
                            val imgBinder = (data.getBinder("bitmap") as ImageBinder?) ?: run {
                                mainHandler.obtainMessage(msg.what + 3, msg.obj).sendToTarget()
                                return
                            }

                            // A false result is posted as status 2. It comes from an unloaded
                            // model, a failed run or an exception.
                            if (!onRunModel(imgBinder.bitmap, data.getBoolean("useAngleCls"), data.getInt("maxSideLen"))) {
                                mainHandler.obtainMessage(msg.what + 2, msg.obj).sendToTarget()
                            } else {
                                mainHandler.obtainMessage(msg.what + 0, msg.obj).sendToTarget()
                            }
                        }
                    }
                    // Structure requests skip the null check. With no predictor, onRunStruct
                    // catches the failure and stores an error result, which is still posted as
                    // status 0.
                    30 -> {
                        val data = msg.data
                        val imgBinder = (data.getBinder("bitmap") as ImageBinder?) ?: run {
                            mainHandler.obtainMessage(msg.what + 3, msg.obj).sendToTarget()
                            return
                        }

                        structResult = onRunStruct(imgBinder.bitmap)
                        mainHandler.obtainMessage(msg.what + 0, msg.obj).sendToTarget()
                    }
                }
            }
        }

        // Queued first, so any request sent after construction runs after the load attempt.
        workerHandler.sendEmptyMessage(10)
    }

    /**
     * Returns at once; the listener is called later on the main thread.
     */
    fun analyzeStruct(bitmap: Bitmap, listener: DocStructHandler) {
        Message().apply {
            what = 30
            obj = listener
            data = Bundle().apply {
                putBinder("bitmap", ImageBinder(bitmap))
            }
            workerHandler.sendMessage(this@apply)
        }
    }

    /**
     * quitSafely still handles messages already due; the model is released once the worker has
     * ended, so no run is using it. Clearing instance makes the next getInstance build a new
     * predictor.
     */
    fun onDestroy() {
        thread.quitSafely()
        thread.join()
        predictor?.releaseModel()
        instance = null
    }

    fun onLoadModel(context: Context) :Boolean {
        // Reuses an existing Predictor, so a retry only runs init again.
        if (predictor == null) {
            predictor = Predictor()
        }

        return predictor!!.init(context).also {
            Timber.i("load ocr model: $it")
        }
    }

    fun onRunModel(bitmap: Bitmap, useAngleCls: Boolean, maxSideLen: Int) :Boolean {
        var success = false
        try {
            predictor!!.apply {
                this.inputImage = bitmap
                val runCls = if (useAngleCls) 1 else 0
                // An unloaded model leaves success false without a run.
                if (isLoaded){
                    success = runModel(runCls, maxSideLen)
                }
            }
        }
        catch (e :Exception) {
            Timber.e(e, "run model error")
        }
        return success
    }

    /**
     * Any exception becomes a DocStructRes holding its message, or "fail" when the message is
     * null.
     */
    fun onRunStruct(bitmap: Bitmap) :DocStructRes{
        return try {
            predictor!!.analyzeStruct(bitmap)
        } catch (e :Exception) {
            Timber.e(e, "run struct error")
            DocStructRes(e.message ?: "fail")
        }
    }

    fun predict(bitmap: Bitmap, listener: OcrComplateListener?) {
        // Prefers the predictor's default size and falls back to the last size used, which is 1200
        // before any call.
        val imgSize = predictor?.defMaxSizeLen ?: this.maxSideLen
        predict(bitmap, true, imgSize, listener)
    }

    fun predict(bitmap: Bitmap, useAngleCls: Boolean, maxSideLen: Int, listener: OcrComplateListener?) {
        // The request carries its own settings and listener, so a later call changes no request
        // still queued; maxSideLen keeps the last one for the overload above.
        this.maxSideLen = maxSideLen

        Message().apply {
            what = 20
            obj = listener
            data = Bundle().apply {
                putBinder("bitmap", ImageBinder(bitmap))
                putBoolean("useAngleCls", useAngleCls)
                putInt("maxSideLen", maxSideLen)
            }
            workerHandler.sendMessage(this@apply)
        }
    }

    /**
     * Wrapping the bitmap in a Binder lets it travel in the message bundle by reference.
     */
    class ImageBinder(val bitmap: Bitmap) :Binder()

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: OcrPredictor? = null
        val TAG: String = OcrPredictor::class.java.simpleName

        /**
         * The context is used only when no instance exists; later calls return that instance and
         * ignore ctx. With no ctx, the application context is used.
         */
        fun getInstance(ctx: Context? = null) = instance?: OcrPredictor(ctx ?: UniAppApplication.context).also {
            instance = it
        }

        /**
         * Does nothing when no instance exists.
         */
        fun tryRelease(){
            instance?.onDestroy()
        }
    }
}
