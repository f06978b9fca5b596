/*
 * Holds camera output sizes and the zoom range. The rotation is rounded to a multiple of 90, and
 * at 90 or 270 every size is stored with width and height swapped. fixRotate applies the same swap
 * to other sizes.
 */
package com.drasanix.ucamera

import android.util.Size
import kotlin.math.abs
import kotlin.math.roundToInt

class DeviceInfo(
    sizes: Array<Size>,
    val zoomMin: Float?,
    val zoomMax: Float?,
    rotation: Int
) {
    var sizes: Array<Size> = sizes
        private set

    private var rotation: Int = rotation

    private val swapped: Boolean

    init {
        // 将角度归整到 90 的倍数，旋转 90/270 度时交换宽高
        this.rotation = (((this.rotation + 360) % 360) / 90f).roundToInt() * 90
        // At 90, (90+180)%180 = 90 and |90-90| = 0, so sizes are swapped. At 0 or 180 the gap is
        // 90, so they are not. Because the rotation is already a multiple of 90, only 90 and 270
        // swap.
        swapped = abs((this.rotation + 180) % 180 - 90) < 40
        if (swapped) {
            this.sizes = this.sizes.mapNotNull { fixRotate(it) }
                .toTypedArray()
        }
    }

    /**
     * A null size passes through unchanged.
     */
    fun fixRotate(size: Size?): Size? {
        return if (swapped && size != null) {
            Size(size.height, size.width)
        } else {
            size
        }
    }

    companion object {
        const val tag: String = "DeviceInfo"
    }

}
