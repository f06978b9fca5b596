// Stand-in for AndroidWM's com.watermark.androidwm.bean.WatermarkText: text, size, alpha, colour,
// shadow, position in the image and the anchor point inside the text.
package com.watermark.androidwm.bean

import android.graphics.Color

class WatermarkText(@JvmField val text: String) {
    @JvmField var size = 20f
    @JvmField var alpha = 255
    @JvmField var color = Color.BLACK
    @JvmField var shadowRadius = 0f
    @JvmField var shadowDx = 0f
    @JvmField var shadowDy = 0f
    @JvmField var shadowColor = 0
    @JvmField var position = WatermarkPosition(0.0, 0.0)
    @JvmField var origin = WatermarkPosition(0.0, 0.0)

    fun setTextSize(size: Double) = apply { this.size = size.toFloat() }
    fun setTextAlpha(alpha: Int) = apply { this.alpha = alpha }
    fun setTextColor(color: Int) = apply { this.color = color }
    fun setTextShadow(blurRadius: Float, shadowXOffset: Float, shadowYOffset: Float, shadowColor: Int) = apply {
        shadowRadius = blurRadius; shadowDx = shadowXOffset; shadowDy = shadowYOffset; this.shadowColor = shadowColor
    }
    fun setPosition(position: WatermarkPosition) = apply { this.position = position }
    fun setOrigin(origin: WatermarkPosition) = apply { this.origin = origin }
    /** The position, whose rotation applies to the text. */
    fun getPosition(): WatermarkPosition = position
}
