/*
 * Holds one recognized text run with its corner points and font details, and derives a font size
 * from the box when none is given.
 */
package com.drasanix.liteocr

import android.graphics.Point

import androidx.annotation.Keep

import com.alibaba.fastjson.annotation.JSONField

import kotlin.math.abs

@Keep
data class TextBlock(
    var text: String,
    var coords: List<Point>,
    var fontSize: Float = 0f,
    @field:JSONField(name = "isBold")
    var isBold:Boolean = false,
    var fontColor: String = "",
    var fontName: String = "",
    var horzAlign: String = ""
) {
    init {
        // Four corners with y values 10, 12, 32 and 30 average the side heights 20 and 20 to give
        // 20.
        if (fontSize == 0f && coords.size==4) {
            //文字方块高调两边取平均
            fontSize = (abs(coords[3].y - coords[0].y) +
                    abs(coords[2].y - coords[1].y)) * 0.5f
        }
    }
}
