// Stand-in for AndroidWM's com.watermark.androidwm.bean.WatermarkPosition: relative x and y (0..1
// of the image) and a rotation in degrees.
package com.watermark.androidwm.bean

class WatermarkPosition(@JvmField var x: Double, @JvmField var y: Double) {
    @JvmField var rotation = 0.0

    fun setRotation(rotation: Double): WatermarkPosition {
        this.rotation = rotation
        return this
    }
}
