// TEMPORARY (pdf branch only): a stand-in for the image area's ImgHandler until branch imgproc
// merges; deleted at that merge. Not for main.
package com.drasanix.imgprocesser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import callback.ResultCallback
import com.drasanix.unibase.AdrUtils.Companion.scaleBitmap
import java.io.OutputStream
import kotlin.math.pow
import kotlin.math.roundToInt

class ImgHandler {
  enum class WMPos(val value: Int) {
    Center(0), BtmLeft(1), BtmRight(2), TopRight(3), TopLeft(4);
    companion object { fun fromValue(value: Int): WMPos = values().first { it.value == value } }
  }

  enum class WmMode(val value: Int) {
    Single(0), Tile(1), Hidden(2);
    companion object { fun fromValue(value: Int): WmMode = values().first { it.value == value } }
  }

  companion object {
    fun calcQuality(targetSizeKb: Int, qualityOffset: Int): Int =
      (targetSizeKb * 8.0 / (qualityOffset * 2.0 / 75)).roundToInt()

    fun calcQualityFromBytes(width: Long, height: Int): Int =
      (height * 8.0 / width / 2 * 75).roundToInt().coerceIn(5, 100)

    fun compressBitmap(inImage: Bitmap, desSize: Float, fos: OutputStream, qualityMode: Int = 0, infoMap: MutableMap<String, Any?>? = null) {
      var img = inImage
      var q = desSize.coerceAtLeast(5f)
      if (q < 69f) {
        val r = q / 85f
        img = inImage.scaleBitmap(r.pow(0.5f), r.pow(0.5f), false)
        q = (69f * r.pow(0.3f)).coerceAtLeast(35f)
      }
      img.compress(if (img.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, q.roundToInt(), fos)
      infoMap?.put("outImg", img)
    }

    fun addWatermark(ctx: Context, img: Bitmap, text: String, textSize: Float, wmMode: WmMode, wmPosition: WMPos,
                     onSuccess: ResultCallback<Bitmap>?): Bitmap? {
      val out = img.copy(Bitmap.Config.ARGB_8888, true)
      val p = Paint(Paint.ANTI_ALIAS_FLAG)
      p.color = Color.BLACK
      p.textSize = textSize
      Canvas(out).drawText(text, out.width / 2f, out.height / 2f, p)
      return out
    }
  }
}
