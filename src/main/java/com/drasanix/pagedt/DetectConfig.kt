/*
 * Holds the tuning values for page detection: thresholds, result count, box expansion, scale and
 * padding. Every field is mutable and has a default. A copy constructor duplicates a config, and
 * fromJson builds one from a fastjson object, overriding only the keys present in it.
 */
package com.drasanix.pagedt

import androidx.annotation.Keep
import com.alibaba.fastjson.JSONObject

@Keep
data class DetectConfig(
    var confidenceThres: Float = 0.5f,         //目标检测的置信度阈值
    var minValidScaleLen: Float = 0.18f,        // 有效边框长度必须大于图片边长的 冗余
    var iouThres: Float = 0.4f,           //剔除重复检测框的IOU阈值
    var maxDetNum: Int = 1,          //检测结果数量
    var expandRatio: Float = 0.0f,                    //检测框比例扩增
    var scale: Float = 1.0f,
    var padTop: Int = 0,
    var padLeft: Int = 0,
) {
    /**
     * this() first applies the primary constructor's defaults, and then every field is overwritten
     * from other one by one. A field added to the primary constructor must also be copied here, or
     * copies will keep its default.
     */
    constructor(other: DetectConfig) : this() {
        this.confidenceThres = other.confidenceThres
        this.minValidScaleLen = other.minValidScaleLen
        this.iouThres = other.iouThres
        this.maxDetNum = other.maxDetNum
        this.expandRatio = other.expandRatio
        this.scale = other.scale
        this.padTop = other.padTop
        this.padLeft = other.padLeft
    }

    companion object {
        fun fromJson(json: JSONObject): DetectConfig {
            // Starting from a default instance means a partial JSON overrides only the keys it
            // contains.
            val config = DetectConfig()

            // getFloat gives null for a missing key, so an absent key leaves the default. For
            // example, {"iouThres":0.5} yields iouThres 0.5, confidenceThres 0.5, maxDetNum 1 and
            // every other field at its default.
            val confidenceThres = json.getFloat("confidenceThres")
            confidenceThres?.let {
                config.confidenceThres = it
            }
            val minValidScaleLen = json.getFloat("minValidScaleLen")
            minValidScaleLen?.let {
                config.minValidScaleLen = it
            }

            val iouThres = json.getFloat("iouThres")
            iouThres?.let {
                config.iouThres = it
            }

            val maxDetNum = json.getInteger("maxDetNum")
            maxDetNum?.let {
                config.maxDetNum = it
            }

            val expandRatio = json.getFloat("expandRatio")
            expandRatio?.let {
                config.expandRatio = it
            }

            val scale = json.getFloat("scale")
            scale?.let {
                config.scale = it
            }
            val padTop = json.getInteger("padTop")
            padTop?.let {
                config.padTop = it
            }

            val padLeft = json.getInteger("padLeft")
            padLeft?.let {
                config.padLeft = it
            }
            return config
        }
    }
}
