/*
 * Holds one detected polygon with its confidence, class id and class probability, and offers
 * geometry on its corner points through JTS. The operations are outward expansion, shortest edge
 * length, normalization, rescaling and conversion to a JTS Polygon. For four points, the init
 * block puts the corners in the order top-left, top-right, bottom-right, bottom-left. The
 * edge-based methods rely on that order, taking points 0-1 as the top edge and 2-3 as the bottom
 * edge. expand and minSegLen reject any other point count, while normalize and resetSize accept
 * any count.
 */
package com.drasanix.pagedt

import android.graphics.Point
import android.graphics.PointF
import androidx.annotation.Keep
import kotlin.math.min
import kotlin.math.roundToInt
import logging.Logger
import org.acra.ktx.sendWithAcra
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineSegment
import org.locationtech.jts.geom.Polygon

@Keep
data class PolygonBox(
    val conf: Float,
    val clsId: Int,
    val clsProb: Float,
    var points: List<Point>
) {

    companion object {
        private val TAG = "PolygonBox"
    }

    init {
        if (points.size == 4) {
            // Example: (10,50),(90,10),(80,90),(5,20) sorted by y gives
            // (90,10),(5,20),(10,50),(80,90). The top pair is then sorted by ascending x and the
            // bottom pair by descending x, giving (5,20),(90,10),(80,90),(10,50). Points with
            // equal y keep their input order.
            val s1 = points.sortedWith { p0, p1 -> compareValues(p0.y, p1.y) }
            points = s1.subList(0, 2).sortedWith { p0, p1 -> compareValues(p0.x, p1.x) } +
                s1.subList(2, 4).sortedWith { p0, p1 -> compareValues(p1.x, p0.x) }
        }
    }

    /**
     * The copy holds the same Point objects as this box. With four points, its init block re-sorts
     * them into a new list.
     */
    fun clone(): PolygonBox {
        return PolygonBox(conf, clsId, clsProb, points)
    }


    /**
     * 扩展多边形的边，只支持四边形
     */
    fun expand(distance: Double = 0.0): PolygonBox {
        if (points.size != 4) {
            throw Exception("expand only support for quadrilateral")
        }
        // distance is a fraction, not pixels: below, it is multiplied by half of the shorter line
        // joining opposite edge midpoints.
        if (distance < .001) {
            throw Exception("distance or ratio is require great than 0 to expand")
        }
        val s0 = LineSegment(
            points[0].x.toDouble(),
            points[0].y.toDouble(),
            points[1].x.toDouble(),
            points[1].y.toDouble()
        )
        val s1 = LineSegment(
            points[1].x.toDouble(),
            points[1].y.toDouble(),
            points[2].x.toDouble(),
            points[2].y.toDouble()
        )
        val s2 = LineSegment(
            points[2].x.toDouble(),
            points[2].y.toDouble(),
            points[3].x.toDouble(),
            points[3].y.toDouble()
        )
        val s3 = LineSegment(
            points[3].x.toDouble(),
            points[3].y.toDouble(),
            points[0].x.toDouble(),
            points[0].y.toDouble()
        )
        var p_distance = 0.0;
        if (distance >= 1e-3) /*扩张*/ {
            // For a 100 by 40 rectangle (0,0),(100,0),(100,40),(0,40), the midlines are 100 and 40
            // long, so distance 0.5 gives -40*0.5*0.5 = -10. The negative offset moves each edge
            // 10 pixels outward, giving (-10,-10),(110,-10),(110,50),(-10,50).
            p_distance = -min(
                LineSegment(s3.midPoint(), s1.midPoint()).length,
                LineSegment(s0.midPoint(), s2.midPoint()).length
            ) * distance * 0.5f
        }
        try {
            val s00 =
                LineSegment(s0.pointAlongOffset(0.0, p_distance), s0.pointAlongOffset(1.0, p_distance))
            val s11 =
                LineSegment(s1.pointAlongOffset(0.0, p_distance), s1.pointAlongOffset(1.0, p_distance))
            val s22 =
                LineSegment(s2.pointAlongOffset(0.0, p_distance), s2.pointAlongOffset(1.0, p_distance))
            val s33 =
                LineSegment(s3.pointAlongOffset(0.0, p_distance), s3.pointAlongOffset(1.0, p_distance))
            // Each new corner is where its two adjacent shifted edges cross. lineIntersection
            // returns null for parallel lines, and the resulting exception is caught below.
            val p1 = s00.lineIntersection(s33)
            val p2 = s00.lineIntersection(s11)
            val p3 = s22.lineIntersection(s33)
            val p4 = s22.lineIntersection(s11)

            val x = p1.x.roundToInt()
            val y = p1.y.roundToInt()
            val x1 = p2.x.roundToInt()
            val y1 = p2.y.roundToInt()
            val x2 = p4.x.roundToInt()
            val y2 = p4.y.roundToInt()
            val x3 = p3.x.roundToInt()
            val y3 = p3.y.roundToInt()

            // points is set after construction, so init does not re-sort it. The order p1, p2, p4,
            // p3 already gives top-left, top-right, bottom-right, bottom-left.
            return this.clone().apply {
                points = arrayListOf(
                    Point(x, y),
                    Point(x1, y1),
                    Point(x2, y2),
                    Point(x3, y3)
                )
            }
        } catch (e: Throwable) {
            Logger.warn("PolygonBox expend error, ${points}: $e")
            e.sendWithAcra()
        }
        // On failure this same unexpanded box is returned, not a copy.
        return this
    }

    /**
     * 多边形的最短边长度，只支持四边形
     * @return 返回最短边长度
     */
    fun minSegLen(): Double {
        if (points.size != 4) {
            throw Exception("minSegLen only support for quadrilateral")
        }
        val s0 = LineSegment(
            points[0].x.toDouble(),
            points[0].y.toDouble(),
            points[1].x.toDouble(),
            points[1].y.toDouble()
        )
        val s1 = LineSegment(
            points[1].x.toDouble(),
            points[1].y.toDouble(),
            points[2].x.toDouble(),
            points[2].y.toDouble()
        )
        val s2 = LineSegment(
            points[2].x.toDouble(),
            points[2].y.toDouble(),
            points[3].x.toDouble(),
            points[3].y.toDouble()
        )
        val s3 = LineSegment(
            points[3].x.toDouble(),
            points[3].y.toDouble(),
            points[0].x.toDouble(),
            points[0].y.toDouble()
        )

        // For the 100 by 40 rectangle above, this returns 40.
        return min(min(s0.length, s1.length), min(s2.length, s3.length))
    }

    /**
     * 多边形归一化
     * @param size 需要归一化的原图片尺寸
     */
    fun normalize(size: Int): ArrayList<PointF> {
        // Both axes are divided by the same size. With size 480, (240,120) becomes (0.5,0.25), and
        // a size of 0 makes the ratio infinite.
        val ratio = 1.0f / size
        val ret = ArrayList<PointF>()
        points.forEach {
            ret.add(PointF(it.x * ratio, it.y * ratio))
        }
        return ret
    }

    /**
     * 多边形放缩,注意浮点数相乘结果的四舍五入
     * @param fromSize 需要缩放的原图片尺寸
     * @param toSize 目标尺寸
     */
    fun resetSize(fromSize: Int, toSize: Int): ArrayList<Point> {
        // Each coordinate is rounded after multiplying. Going from 480 to 1920 gives a ratio of 4,
        // so (121,37) becomes (484,148).
        val ratio = toSize * 1.0f / fromSize
        val ret = ArrayList<Point>()
        points.forEach {
            ret.add(
                Point(
                    (it.x * ratio).roundToInt(),
                    (it.y * ratio).roundToInt()
                )
            )
        }
        return ret
    }

    fun toPolygon(): Polygon {
        val coord = ArrayList<Coordinate>()
        points.forEach { p ->
            coord.add(Coordinate(p.x.toDouble(), p.y.toDouble()))
        }
        // The first point is appended again to close the ring for createPolygon. An empty points
        // list throws here.
        coord.add(Coordinate(points[0].x.toDouble(), points[0].y.toDouble()))

        val gf = GeometryFactory()
        return gf.createPolygon(coord.toTypedArray())
    }

    override fun toString(): String {
        return "[PolygonBox], conf:$conf,cls:$clsId,prob:$clsProb,pts:$points"
    }

}
