// Temporary stand-in for a detected page (see stubs/yolo/detect/YoloPageDetector.kt).
package com.drasanix.pagedt

import android.graphics.Point

class PolygonBox(var points: List<Point>)
