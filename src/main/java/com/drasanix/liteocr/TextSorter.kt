/*
 * Turns OCR boxes into text laid out in reading order. Each box becomes a RectBlock holding its
 * edges, a width per character and a vertical flag. joinBlocks sorts the blocks by x0 and picks an
 * indent margin and an average space width. groupIntoLines then reorders them top to bottom into
 * lines numbered by tmpLineId. joinBlocks walks that order, turns the gaps between neighbours into
 * newlines, blank lines and spaces, and writes each block's output line into lineId.
 */
package com.drasanix.liteocr

import android.graphics.Point

import androidx.annotation.Keep

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TextSorter {
    //矩形块
    @Keep
    class RectBlock(
        var x0: Int,
        var y0: Int,
        var x1: Int,
        var y1: Int,
        var text: String,
        var lineId: Int
    ) {
        /**
         * Line index set by groupIntoLines; joinBlocks compares it between neighbours to spot a
         * change of line.
         */
        var tmpLineId:Int = 0
        var points: List<Point> = listOf()
        var confidence: Float = 1f
        var height: Int = 0
        var halfLen = 0
        /**
         * Width per half-width unit, e.g. 60 pixels over 6 units gives 10; it stays 0 for empty
         * text.
         */
        var spaceWidth: Float = 0f
        var isVertical = false

        init {
            height = y1 - y0
            halfLen = BlockTextBuilder.displayWidth(text)
            if (halfLen > 0) {
                spaceWidth = 1f * (x1 - x0) / halfLen
            }
            // A block counts as vertical when its height is over twice its width, e.g. 50 high by
            // 20 wide.
            isVertical = height > 2 * (x1 - x0)
        }

        constructor() : this(0, 0, 0, 0, "", 0)
        /**
         * Delegating to the empty constructor runs init on zeros, so every derived field is
         * recomputed here; each edge averages the two corner points on that side.
         */
        constructor(box: OcrBox) : this() {
            y0 = ((box.points[0].y + box.points[1].y) * 0.5).roundToInt()
            x0 = ((box.points[0].x + box.points[3].x) * 0.5).roundToInt()
            y1 = ((box.points[2].y + box.points[3].y) * 0.5).roundToInt()
            x1 = ((box.points[1].x + box.points[2].x) * 0.5).roundToInt()
            height = y1 - y0
            text = box.label
            halfLen = BlockTextBuilder.displayWidth(text)
            if (halfLen > 0) {
                spaceWidth = 1f * (x1 - x0) / halfLen
            }
            points = box.points
            confidence = box.confidence
            isVertical = height > 2 * (x1 - x0)
        }

        companion object {
            /**
             * Returns all blocks top to bottom, each line left to right, with tmpLineId numbering
             * the lines from 0.
             */
            fun groupIntoLines(blocks: List<RectBlock>): List<RectBlock> {
                val blocksY0 = blocks.sortedWith { o1, o2 -> o1.y0.compareTo(o2.y0) }
                val lines = arrayListOf<List<RectBlock>>()
                var i = -1
                while (++i < blocks.size) {
                    val block = blocksY0[i]
                    if (i + 1 == blocks.size) {
                        lines.add(listOf(block))
                        break
                    }

                    // When the next block by y0 overlaps this one horizontally by over 10 percent
                    // of either width, the two are stacked rather than side by side, so this block
                    // forms a line alone.
                    if (BlockTextBuilder.overlapRatio(
                            block.x0.toFloat(), block.x1.toFloat(),
                            blocksY0[i + 1].x0.toFloat(), blocksY0[i + 1].x1.toFloat()
                        ).let { it.first > 0.1 || it.second > 0.1 }
                    ) {
                        lines.add(listOf(block))
                        continue
                    }

                    val line = arrayListOf(block)
                    // A following block joins the line only while its top stays above this limit,
                    // which sits 10 percent of height above the highest bottom seen so far, and
                    // only while it shares at least 35 percent vertical overlap with the first
                    // block.
                    var yend = block.y1 - block.height * 0.1

                    var ii = i + 1
                    while (ii < blocks.size) {
                        val b = blocksY0[ii]

                        val lr = BlockTextBuilder.overlapRatio(
                            block.y0.toFloat(), block.y1.toFloat(),
                            b.y0.toFloat(), b.y1.toFloat()
                        )
                        if (b.y0 > yend || max(lr.first, lr.second) < 0.35) {
                            break
                        }
                        line.add(b)
                        yend = min(yend, b.y1 - b.height * 0.1)
                        ii++
                    }
                    lines.add(line.sortedBy { o-> o.x0 })
                    i = ii - 1
                }
                var lineId = 0
                val sortedBlock = arrayListOf<RectBlock>()
                lines.forEach { line ->
                    line.forEach {
                        it.tmpLineId = lineId
                    }
                    sortedBlock.addAll(line)
                    lineId++
                }
                return sortedBlock
            }
        }

    }

    //矩形块集合转换成text方法
    companion object BlockTextBuilder {
        //拼接残结果
        fun appendBlock(sb: StringBuilder, b: RectBlock, left: Int, aveSpaceWidth: Double) {
            // Indenting applies to a block that starts a line after a newline, once left is set;
            // e.g. x0 100, left 40 and width 20 give 3 spaces.
            if (left >= 0 && sb.endsWith('\n')) {
                val spaces = ((b.x0 - left) / aveSpaceWidth).roundToInt()
                if (spaces > 0) {
                    sb.append(" ".repeat(spaces))
                }
            }
            sb.append(b.text)
        }

        //返回box加工的text
        fun joinBlocks(blockList: MutableList<RectBlock>, needInplaceReplace: Boolean=true): String {
            // Sorting by x0 lets minX become the leftmost block with at least 4 half-width units;
            // with none, it stays -1 and appendBlock adds no indent.
            if (blockList.size > 1) {
                blockList.sortWith { o1, o2 -> o1.x0.compareTo(o2.x0) }
            }
            var minX: Int = -1
            var sizeSum = 0.0
            var totalLen = 0
            blockList.forEach {
                if (minX < 0 && it.halfLen >= 4) {
                    minX = it.x0
                }
                sizeSum += it.spaceWidth * it.halfLen
                totalLen += it.halfLen
            }
            //单字符大 分开组合线  做排序
            val blockLines: List<RectBlock> = RectBlock.groupIntoLines(blockList)
            var lastBlock: RectBlock? = null


            val sb = StringBuilder()
            // Summed widths over summed units, e.g. widths 60 and 40 over 6 and 4 units, give 10
            // pixels per space.
            val aveSpaceWidth = sizeSum / totalLen
            var newLine = 0
            val newRectBlocks = arrayListOf<RectBlock>()
            blockLines.forEach { b1 ->
                b1.lineId = newLine
                if (lastBlock == null) {
                    appendBlock(sb, b1, minX, aveSpaceWidth)
                    lastBlock = b1
                    newRectBlocks.add(b1)
                    return@forEach
                }
                var newParagraph = false
                val minHeight = min(lastBlock!!.height, b1.height)
                //新段落判断
                if (lastBlock!!.tmpLineId != b1.tmpLineId) {
                    val (yCoverRatio0, yCoverRatio1) = overlapRatio(
                        lastBlock!!.y0.toFloat(), lastBlock!!.y1.toFloat(),
                        b1.y0.toFloat(), b1.y1.toFloat(),
                    )
                    val lineGap = (lastBlock!!.y0 + lastBlock!!.y1) * 0.5 < b1.y0 //行中心y小于y下限
                    // A new line starts on a clear downward step, a block above or left of the
                    // previous one, a height difference beyond the smaller height, under 40
                    // percent vertical overlap, or a change of orientation.
                    if (max(yCoverRatio0, yCoverRatio1) < 0.5 && lineGap ||
                        lastBlock!!.y0 > b1.y1 || lastBlock!!.y1 > b1.y0 && b1.x1 < lastBlock!!.x0
                        || abs(lastBlock!!.height-b1.height) > minHeight
                        || max(yCoverRatio0, yCoverRatio1) < 0.4
                        || lastBlock!!.isVertical != b1.isVertical
                    ) {
                        newParagraph = true
                        sb.append("\n")
                        newLine++
                        if (b1.y0 - lastBlock!!.y1 >  min(lastBlock!!.height,b1.height) * 1.5){
                            // A vertical gap over 1.5 times the smaller height, e.g. 40 with
                            // heights 20 and 25, adds a blank line.
                            sb.append("\n")
                            newLine++
                        }
                    }
                }
                // Blocks on the same output line that are separated by over 30 percent of the
                // smaller height get at least one space, e.g. a gap of 30 at width 10 gives 3.
                if (!newParagraph && b1.x0 - lastBlock!!.x1 > minHeight * 0.3) {
                    val gap = ((b1.x0 - lastBlock!!.x1) / aveSpaceWidth).roundToInt()
                    val spaces = if (gap == 0) 1 else gap
                    sb.append(" ".repeat(spaces))
                }

                b1.lineId = newLine
                appendBlock(sb, b1, minX, aveSpaceWidth)
                lastBlock = b1
                newRectBlocks.add(b1)
            }
            // After this step the caller's list holds the blocks in output order with lineId set.
            if (needInplaceReplace){
                blockList.clear()
                blockList.addAll(newRectBlocks)
            }
            return sb.toString()
        }

        /**
         * Gives the share of each interval [a,b] and [c,d] that overlaps the other; empty,
         * reversed or disjoint intervals give (0, 0).
         */
        fun overlapRatio(a:Float,b:Float,c:Float,d:Float):Pair<Float, Float>{
            if (a>=b || c>=d ||b<c ||d<a){
                return Pair(0f,0f)
            }
            //0~1,0较小的
            val overlap = min(b,d)-max(a,c)
            // For example, 0..10 with 5..25 overlaps by 5, which gives (0.5, 0.25).
            return Pair(overlap/ (b-a),overlap / (d-c))
        }

        /**
         * Counts characters in the listed half-width ranges as 1 and all others as 2, e.g. two
         * ASCII letters and one CJK ideograph give 4.
         */
        fun displayWidth(s: String): Int {
            var len = 0
            s.forEach { c ->
                val isHalf = (c.code >= 0x0000 && c.code < 0x0100 ||
                        c.code >= 0xFF61 && c.code < 0xFFDD ||
                        c.code >= 0xFFE8 && c.code < 0xFFEF)
                len += if (isHalf) 1 else 2
            }
            return len
        }
    }
}
