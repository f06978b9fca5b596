// Stand-in for the text-watermark library's text element (minified name k3.e_2): text, size,
// alpha, colour, shadow, position in the image and the anchor point inside the text.
package k3

import android.graphics.Color

class e_2(@JvmField val text: String) {
    @JvmField var size = 20f
    @JvmField var alpha = 255
    @JvmField var color = Color.BLACK
    @JvmField var shadowRadius = 0f
    @JvmField var shadowDx = 0f
    @JvmField var shadowDy = 0f
    @JvmField var shadowColor = 0
    @JvmField var position = d_2(0.0, 0.0)
    @JvmField var origin = d_2(0.0, 0.0)

    fun s(size: Float) = apply { this.size = size }
    fun p(alpha: Int) = apply { this.alpha = alpha }
    fun q(color: Int) = apply { this.color = color }
    fun r(radius: Float, dx: Float, dy: Float, color: Int) = apply {
        shadowRadius = radius; shadowDx = dx; shadowDy = dy; shadowColor = color
    }
    fun d(position: d_2) = apply { this.position = position }
    fun c(origin: d_2) = apply { this.origin = origin }
    /** The position, whose rotation applies to the text. */
    fun b(): d_2 = position
}
