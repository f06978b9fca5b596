/*
 * Reacts to taps on the ImgTest image view. A double tap switches the view between wrap-content
 * and match-parent layout. A single tap takes the touch position that ImgTest's touch listener
 * saved and turns it into bitmap pixel coordinates, then adds it to the crop corners. That works
 * only if ImgTest stores the ACTION_DOWN event before the click arrives, and it reads and writes
 * the activity's zoomOut, points and imgEvent directly.
 */
package com.drasanix.zhizidoc

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import click.DoubleClickCallback
import logging.Logger
import kotlin.math.roundToInt

class ImageClickHandler(private val owner: ImgTest, private val ctx: ImgTest) : DoubleClickCallback {
    override fun onDoubleClick(v: View?) {
        Logger.debug("double click image")

        // zoomOut is true while the view fills its parent, so each double tap flips between the
        // two layouts.
        if (owner.zoomOut) {
            v?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            owner.binding.image1.adjustViewBounds = true
            owner.zoomOut = false
        } else {
            v?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            owner.binding.image1.scaleType = ImageView.ScaleType.FIT_XY
            owner.zoomOut = true
        }
    }

    override fun onSingleClick(view: View?) {
        Logger.debug("single click image")
        // Before an image is selected there is nothing to map the tap onto.
        if (owner.imgEvent === null || owner.image == null) return

        // The position is scaled as if the bitmap spans the whole measured view; a tap at x=270 in
        // a view 540 wide over a 2000-wide bitmap gives 270/540*2000 = 1000.
        val clickX: Float = owner.imgEvent!!.x / view!!.measuredWidth * owner.image!!.width
        val clickY: Float = owner.imgEvent!!.y / view.measuredHeight * owner.image!!.height
        val pt: Point = Point(clickX.roundToInt(), clickY.roundToInt())
        owner.points.add(pt);
        // Only reaching exactly four shows the hint; later taps still add points, and doQuadCrop
        // accepts only a count of four.
        if (owner.points.size == 4) {
            /*可以裁剪啦*/
            Toast.makeText(ctx, "you can crop now", Toast.LENGTH_SHORT).show()
        }
        // Clearing the event makes a later click without a fresh ACTION_DOWN return early instead
        // of reusing an old position.
        owner.imgEvent = null
    }
}
