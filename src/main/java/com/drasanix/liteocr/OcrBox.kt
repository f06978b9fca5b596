package com.drasanix.liteocr

import android.graphics.Point

/** A recognised text line: its 4 corners (top-left, top-right, bottom-right, bottom-left), text and score. */
class OcrBox(val points: List<Point>, val label: String, val confidence: Float)
