/*
 * Holds start and end bounds on X and Y, each defaulting to zero.
 */
package com.google.android.renderscript

data class Range2d(
    @JvmField val startX: Int = 0,
    @JvmField val endX: Int = 0,
    @JvmField val startY: Int = 0,
    @JvmField val endY: Int = 0
)
