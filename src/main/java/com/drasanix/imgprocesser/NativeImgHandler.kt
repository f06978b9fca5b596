package com.drasanix.imgprocesser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The project's image filters, computed in Kotlin on the bitmap's pixels. Each returns a new
 * ARGB_8888 bitmap and leaves its input as it is.
 */
open class NativeImgHandler {
    companion object {
        const val logTag = "NativeImgHandler"

        private fun pixels(src: Bitmap): IntArray {
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            return px
        }

        private fun toBitmap(px: IntArray, w: Int, h: Int): Bitmap {
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            out.setPixels(px, 0, w, 0, 0, w, h)
            return out
        }

        private fun luma(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000

        private fun grayOf(px: IntArray) = IntArray(px.size) { luma(px[it]) }

        private fun clamp(v: Double) = v.roundToInt().coerceIn(0, 255)

        private fun rgb(a: Int, v: Int) = Color.argb(a, v, v, v)

        /** Mean of v over the (2r+1) square around each pixel, from an integral image. */
        private fun boxMean(v: IntArray, w: Int, h: Int, r: Int, sq: Boolean = false): DoubleArray {
            val ii = DoubleArray((w + 1) * (h + 1))
            for (y in 0 until h) {
                var row = 0.0
                for (x in 0 until w) {
                    val a = v[y * w + x].toDouble()
                    row += if (sq) a * a else a
                    ii[(y + 1) * (w + 1) + x + 1] = ii[y * (w + 1) + x + 1] + row
                }
            }
            return DoubleArray(w * h) {
                val x = it % w
                val y = it / w
                val x0 = max(0, x - r)
                val y0 = max(0, y - r)
                val x1 = min(w, x + r + 1)
                val y1 = min(h, y + r + 1)
                val s = ii[y1 * (w + 1) + x1] - ii[y0 * (w + 1) + x1] - ii[y1 * (w + 1) + x0] + ii[y0 * (w + 1) + x0]
                s / ((x1 - x0) * (y1 - y0))
            }
        }

        /** Window radius for the background estimate: about a twentieth of the short side. */
        private fun autoRadius(w: Int, h: Int) = max(7, min(w, h) / 20)

        /**
         * Black and white at the Otsu threshold (the grey that best splits dark from light), on
         * the grey image blurred over blurRadius (none at 0).
         */
        @JvmStatic
        fun binary(src: Bitmap, blurRadius: Int): Bitmap {
            val px = pixels(src)
            val g = grayOf(px).let { if (blurRadius > 0) boxMean(it, src.width, src.height, blurRadius).map { v -> v.roundToInt() }.toIntArray() else it }
            val hist = IntArray(256)
            g.forEach { hist[it]++ }
            var sum = 0.0
            for (i in 0..255) sum += i * hist[i].toDouble()
            var sumB = 0.0
            var wB = 0
            var best = 0.0
            var thr = 128
            for (t in 0..255) {
                wB += hist[t]
                if (wB == 0) continue
                val wF = g.size - wB
                if (wF == 0) break
                sumB += t * hist[t].toDouble()
                val mB = sumB / wB
                val mF = (sum - sumB) / wF
                val between = wB.toDouble() * wF * (mB - mF) * (mB - mF)
                if (between > best) { best = between; thr = t }
            }
            return toBitmap(IntArray(px.size) { rgb(Color.alpha(px[it]), if (g[it] > thr) 255 else 0) }, src.width, src.height)
        }

        /** Sharpens with an unsharp mask (3x3 neighbourhood). */
        @JvmStatic
        fun enhanceSharp(src: Bitmap): Bitmap {
            val w = src.width
            val h = src.height
            val px = pixels(src)
            val out = IntArray(px.size)
            val ch = arrayOf(IntArray(px.size) { Color.red(px[it]) }, IntArray(px.size) { Color.green(px[it]) }, IntArray(px.size) { Color.blue(px[it]) })
            val blur = ch.map { boxMean(it, w, h, 1) }
            for (i in px.indices) {
                val v = IntArray(3) { c -> clamp(ch[c][i] + 1.5 * (ch[c][i] - blur[c][i])) }
                out[i] = Color.argb(Color.alpha(px[i]), v[0], v[1], v[2])
            }
            return toBitmap(out, w, h)
        }

        /** Grey: r = g = b = luminance. */
        @JvmStatic
        fun gray(src: Bitmap): Bitmap {
            val px = pixels(src)
            return toBitmap(IntArray(px.size) { rgb(Color.alpha(px[it]), luma(px[it])) }, src.width, src.height)
        }

        /** Exactly newWidth x newHeight; flag 1 is the fast (unfiltered) path. */
        @JvmStatic
        fun resize(src: Bitmap, newWidth: Int, newHeight: Int, flag: Int): Bitmap {
            val out = Bitmap.createScaledBitmap(src, newWidth, newHeight, flag != 1)
            return if (out === src) src.copy(Bitmap.Config.ARGB_8888, true) else out
        }

        /** Clockwise by degree; 90 and 270 swap width and height. */
        @JvmStatic
        fun rotate(src: Bitmap, degree: Int): Bitmap {
            val m = Matrix()
            m.postRotate(degree.toFloat())
            return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, degree % 90 != 0)
        }

        /** Ink saving: pixels close to the local background become white, dark strokes stay. */
        @JvmStatic
        fun saveink(src: Bitmap): Bitmap {
            val w = src.width
            val h = src.height
            val px = pixels(src)
            val g = grayOf(px)
            val bg = boxMean(g, w, h, autoRadius(w, h))
            return toBitmap(IntArray(px.size) {
                if (g[it] >= bg[it] * 0.85) Color.argb(Color.alpha(px[it]), 255, 255, 255) else px[it]
            }, w, h)
        }

        /**
         * Brightness and contrast: ratio 0 leaves the brightness, each step adds 25 levels (1
         * brightens); n from -127 to 127 lowers or raises the contrast, 0 leaves it.
         */
        @JvmStatic
        fun setImgBar(srcBitmap: Bitmap, ratio: Float, n: Int): Bitmap {
            val px = pixels(srcBitmap)
            val nn = n.coerceIn(-127, 127)
            val f = 259.0 * (nn + 255) / (255.0 * (259 - nn))
            val lut = IntArray(256) { clamp(f * (it - 128) + 128 + ratio * 25) }
            return toBitmap(IntArray(px.size) {
                val c = px[it]
                Color.argb(Color.alpha(c), lut[Color.red(c)], lut[Color.green(c)], lut[Color.blue(c)])
            }, srcBitmap.width, srcBitmap.height)
        }

        /** Soft black and white: grey divided by its blurred background, so paper comes out white. */
        @JvmStatic
        fun softBinary(src: Bitmap, blurRadius: Int): Bitmap {
            val w = src.width
            val h = src.height
            val px = pixels(src)
            val g = grayOf(px)
            val bg = boxMean(g, w, h, if (blurRadius > 0) blurRadius else autoRadius(w, h))
            return toBitmap(IntArray(px.size) {
                val v = if (bg[it] < 1) 0 else clamp(255.0 * g[it] / bg[it])
                // darker than 80% of the background is pushed further towards black
                rgb(Color.alpha(px[it]), if (v < 204) clamp(v * v / 204.0) else v)
            }, w, h)
        }

        /**
         * Evens the lighting: each channel is divided by the local background brightness and the
         * result stretched; byGray gives a grey result.
         */
        @JvmStatic
        fun smartEnhance(src: Bitmap, byGray: Boolean): Bitmap {
            val w = src.width
            val h = src.height
            val px = pixels(src)
            val g = grayOf(px)
            val bg = boxMean(g, w, h, autoRadius(w, h))
            val out = IntArray(px.size)
            for (i in px.indices) {
                val k = 255.0 / max(bg[i], 32.0)
                val c = px[i]
                out[i] = if (byGray) {
                    rgb(Color.alpha(c), clamp((g[i] * k - 255) * 1.2 + 255))
                } else {
                    Color.argb(Color.alpha(c), clamp((Color.red(c) * k - 255) * 1.2 + 255),
                        clamp((Color.green(c) * k - 255) * 1.2 + 255), clamp((Color.blue(c) * k - 255) * 1.2 + 255))
                }
            }
            return toBitmap(out, w, h)
        }

        /**
         * Perspective-warps the quadrilateral points (x0,y0..x3,y3: top-left, top-right,
         * bottom-right, bottom-left) to an upright rectangle as wide and high as its longer
         * opposite sides; parts outside the source are filled with grey level bkClr.
         */
        @JvmStatic
        fun transformQuadrilateral(src: Bitmap, points: FloatArray, bkClr: Int): Bitmap {
            require(points.size >= 8) { "4 points are required" }
            fun d(i: Int, j: Int) = hypot(points[2 * i] - points[2 * j], points[2 * i + 1] - points[2 * j + 1])
            val ow = max(1, max(d(0, 1), d(3, 2)).roundToInt())
            val oh = max(1, max(d(0, 3), d(1, 2)).roundToInt())
            val dst = floatArrayOf(0f, 0f, ow.toFloat(), 0f, ow.toFloat(), oh.toFloat(), 0f, oh.toFloat())
            val m = Matrix()
            if (!m.setPolyToPoly(points, 0, dst, 0, 4)) throw IllegalArgumentException("invalid quadrilateral")
            val out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
            val bk = bkClr.coerceIn(0, 255)
            out.eraseColor(Color.rgb(bk, bk, bk))
            Canvas(out).drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))
            return out
        }

        /**
         * Adaptive black and white (Wolf-Jolion): the threshold follows the local mean and
         * deviation over a window (windowSize 0 picks one from the image size); r weighs the
         * deviation.
         */
        @JvmStatic
        fun walfBinary(src: Bitmap, windowSize: Int, k: Int, r: Float): Bitmap {
            val w = src.width
            val h = src.height
            val px = pixels(src)
            val g = grayOf(px)
            val rad = if (windowSize > 0) windowSize / 2 else autoRadius(w, h)
            val mean = boxMean(g, w, h, rad)
            val sq = boxMean(g, w, h, rad, true)
            val sd = { i: Int -> sqrt(max(0.0, sq[i] - mean[i] * mean[i])) }
            var maxSd = 1.0
            for (i in g.indices) maxSd = max(maxSd, sd(i))
            val minG = (g.minOrNull() ?: 0).toDouble()
            val kk = if (r > 0f) r.toDouble() else 0.15
            return toBitmap(IntArray(px.size) {
                val s = sd(it)
                val t = mean[it] - kk * (1 - s / maxSd) * (mean[it] - minG)
                val white = g[it] > t
                rgb(Color.alpha(px[it]), if (white) 255 else 0)
            }, w, h)
        }
    }
}
