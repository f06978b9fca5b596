/*
 * Carries page-structure measurements, built either from an error message with every number zero
 * or from the native five-int array, whose first two ints are percentages scaled by 0.01, so that
 * 45 becomes 0.45.
 */
package com.drasanix.liteocr

import androidx.annotation.Keep
import com.alibaba.fastjson.annotation.JSONField

@Keep
data class DocStructRes(
    var error: String?,
    /** 白色像素占比 */
    var whitePct: Float,
    
    /** 倾斜角为 0 占比 */
    var tan0Rate: Float,
    
    /** 垂直线数量 */
    var vertLineNum: Int,
    
    /** 水平线数量 */
    var horzLineNum: Int,
    
    /** 交点数量 */
    var intxnPtnNum: Int,
) {
    constructor(error: String) : this(
        error = error,
        whitePct = 0f,
        tan0Rate = 0f,
        vertLineNum = 0,
        horzLineNum = 0,
        intxnPtnNum = 0
    )
    constructor(array: IntArray) : this(
        error = null,
        whitePct = array[0] * 0.01f,
        tan0Rate = array[1] * 0.01f,
        vertLineNum = array[2],
        horzLineNum = array[3],
        intxnPtnNum = array[4]
    )
    val success: Boolean = error == null

    /**
     * Like success and hasTable, this is fixed at construction: whitePct 0.45 with tan0Rate 0.95
     * gives true, and later changes to those fields don't recompute it.
     */
    @JSONField(name = "isScreenShot")
    var isScreenShot: Boolean = whitePct > 0.4 && tan0Rate > 0.9

    var hasTable: Boolean = intxnPtnNum >= 10
}
