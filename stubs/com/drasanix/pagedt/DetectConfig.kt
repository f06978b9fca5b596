// Temporary stand-in for the page-detection settings (see stubs/yolo/detect/YoloPageDetector.kt).
package com.drasanix.pagedt

import com.alibaba.fastjson.JSONObject

class DetectConfig {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): DetectConfig = DetectConfig()
    }
}
