// Stand-in for AndroidWM's com.watermark.androidwm.WatermarkBuilder (the library,
// com.huangyz0918:androidwm, is not served by any registry reached here). Draws a visible text mark
// (single or tiled) on a copy of the background, or hands on a copy carrying the invisible mark of
// HiddenMark.
package com.watermark.androidwm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.watermark.androidwm.bean.WatermarkText
import com.watermark.androidwm.listener.BuildFinishListener
import kotlin.math.hypot

class WatermarkBuilder private constructor(private val background: Bitmap) {
    private var text: WatermarkText? = null
    private var tile = false
    private var result: Watermark? = null

    companion object {
        /** Builder for background; resizeBackgroundImg is accepted and not used. */
        @JvmStatic
        fun create(ctx: Context, background: Bitmap, resizeBackgroundImg: Boolean): WatermarkBuilder = WatermarkBuilder(background)
    }

    /** Loads the text element. */
    fun loadWatermarkText(text: WatermarkText): WatermarkBuilder = apply { this.text = text; result = null }

    /** Tile mode: the text repeated over the whole image. */
    fun setTileMode(tile: Boolean): WatermarkBuilder = apply { this.tile = tile; result = null }

    /** Builds the visible mark (once) and returns it. */
    fun getWatermark(): Watermark = result ?: Watermark(draw()).also { result = it }

    /** Writes the text invisibly into the image; the callback gets the marked copy. */
    fun setInvisibleWMListener(isLSB: Boolean, callback: BuildFinishListener<Bitmap>) {
        // isLSB is never read, so every call writes the block-mean mark of HiddenMark, whereas
        // AndroidWM uses the flag to choose its least-significant-bit method (true) or its
        // frequency-domain method (false); the callback also runs before this method returns.
        val t = text?.text
        if (t.isNullOrEmpty()) {
            callback.onFailure("empty watermark text")
            return
        }
        val out = try {
            HiddenMark.embed(background, t)
        } catch (e: Exception) {
            callback.onFailure(e.message ?: e.toString())
            return
        }
        callback.onSuccess(out)
    }

    private fun draw(): Bitmap {
        val out = background.copy(Bitmap.Config.ARGB_8888, true)
        val t = text ?: return out
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = t.size
        paint.color = t.color
        paint.alpha = t.alpha
        if (t.shadowRadius > 0f) paint.setShadowLayer(t.shadowRadius, t.shadowDx, t.shadowDy, t.shadowColor)
        val tw = paint.measureText(t.text)
        val fm = paint.fontMetrics
        val th = fm.descent - fm.ascent
        val canvas = Canvas(out)
        val w = out.width.toFloat()
        val h = out.height.toFloat()
        val rotation = t.position.rotation.toFloat()
        if (tile) {
            canvas.save()
            canvas.rotate(rotation, w / 2, h / 2)
            val diag = hypot(w, h)
            val stepX = tw + t.size * 2
            val stepY = th * 3
            var y = (h - diag) / 2
            var row = 0
            while (y < (h + diag) / 2) {
                var x = (w - diag) / 2 - (row % 2) * stepX / 2
                while (x < (w + diag) / 2) {
                    canvas.drawText(t.text, x, y - fm.ascent, paint)
                    x += stepX
                }
                y += stepY
                row++
            }
            canvas.restore()
        } else {
            val px = (t.position.x * w).toFloat()
            val py = (t.position.y * h).toFloat()
            canvas.save()
            canvas.rotate(rotation, px, py)
            val left = px - t.origin.x.toFloat() * tw
            val top = py - t.origin.y.toFloat() * th
            canvas.drawText(t.text, left, top - fm.ascent, paint)
            canvas.restore()
        }
        return out
    }
}
