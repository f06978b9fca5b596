/*
 * Receives the right-hand detector's boxes, logs the time elapsed since start, shows it in
 * timeText2, and draws the boxes into imageView2.
 */
package com.drasanix.zhizidoc

import com.drasanix.pagedt.PolygonBox
import com.drasanix.liteocr.OcrListeners.PageDetListener
import logging.Logger

class PredictCallback(val start: Long, val image: PageDtImage) : PageDetListener {
    override fun complete(boxes: List<PolygonBox>, text: String?) {
        // Cost is measured from just before PGPredictor.predict, so any queueing delay is included.
        val cost = (System.nanoTime() - start) / 1e6f
        Logger.info("predict box complete: ${boxes.size}, cost:${cost} ms")
        image.binding.timeText2.text =
            "predict box complete: ${boxes.size}, cost:${cost} ms"
        // With no boxes, imageView2 keeps the plain image that loadImage set.
        if(boxes.isNotEmpty()) {
            val bmp = image.drawBoxOnImage(boxes)
            image.binding.imageView2.setImageBitmap(bmp)
        }
    }
}
