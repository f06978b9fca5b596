// Part of the AndroidWM stand-in (see WatermarkBuilder.kt): the invisible mark. Each 8x8 block
// carries one bit in the low part of its mean brightness (the mean is moved by at most STEP/2
// levels to the nearest value of the bit's class), so the mark survives JPEG. The payload (a magic
// byte, a 16-bit length and the UTF-8 text) is repeated over all blocks and read back by majority
// vote.
package com.watermark.androidwm

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.roundToInt

internal object HiddenMark {
    private const val B = 8
    private const val STEP = 12.0
    private const val MAGIC = 0xA5

    private fun luma(c: Int) = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)

    private fun blockMean(px: IntArray, w: Int, bx: Int, by: Int): Double {
        var s = 0.0
        for (y in by * B until by * B + B) for (x in bx * B until bx * B + B) s += luma(px[y * w + x])
        return s / (B * B)
    }

    fun embed(src: Bitmap, text: String): Bitmap {
        val data = text.toByteArray(Charsets.UTF_8)
        val bits = ArrayList<Int>()
        fun put(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.add((v shr i) and 1) }
        put(MAGIC, 8); put(data.size, 16); data.forEach { put(it.toInt() and 0xFF, 8) }
        val w = src.width
        val h = src.height
        val bw = w / B
        val bh = h / B
        if (bw * bh < bits.size) throw IllegalArgumentException("image too small for the text")
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        for (i in 0 until bw * bh) {
            val bx = i % bw
            val by = i / bw
            val off = if (bits[i % bits.size] == 1) STEP / 2 else 0.0
            repeat(4) {
                val m = blockMean(px, w, bx, by)
                var t = Math.round((m - off) / STEP) * STEP + off
                if (t > 255) t -= STEP
                if (t < 0) t += STEP
                val d = (t - m).roundToInt()
                if (d == 0) return@repeat
                for (y in by * B until by * B + B) for (x in bx * B until bx * B + B) {
                    val c = px[y * w + x]
                    px[y * w + x] = Color.argb(Color.alpha(c), (Color.red(c) + d).coerceIn(0, 255),
                        (Color.green(c) + d).coerceIn(0, 255), (Color.blue(c) + d).coerceIn(0, 255))
                }
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }

    /** The text, or null when no mark is found. */
    fun read(img: Bitmap): String? {
        val w = img.width
        val h = img.height
        val bw = w / B
        val n = bw * (h / B)
        val px = IntArray(w * h)
        img.getPixels(px, 0, w, 0, 0, w, h)
        val raw = IntArray(n) { i ->
            val r = blockMean(px, w, i % bw, i / bw) % STEP
            if (abs(r - STEP / 2) < STEP / 4) 1 else 0
        }
        // the payload length is unknown: try each one that fits and keep the first whose header
        // agrees with it (the header is voted first, so a wrong length costs little)
        var len = 0
        while (24 + 8 * len <= n) {
            val period = 24 + 8 * len
            fun bit(j: Int): Int {
                var ones = 0
                var count = 0
                var i = j
                while (i < n) { ones += raw[i]; count++; i += period }
                return if (ones * 2 > count) 1 else 0
            }
            fun get(from: Int, k: Int): Int { var v = 0; for (i in from until from + k) v = (v shl 1) or bit(i); return v }
            if (get(0, 8) == MAGIC && get(8, 16) == len) {
                return String(ByteArray(len) { get(24 + 8 * it, 8).toByte() }, Charsets.UTF_8)
            }
            len++
        }
        return null
    }
}
