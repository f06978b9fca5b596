/*
 * Orders polygon boxes by descending confidence; a null argument throws a NullPointerException.
 */
package yolo.detect

import com.drasanix.pagedt.PolygonBox

class PolygonConfidenceComparator  : Comparator<PolygonBox> {
    override fun compare(first: PolygonBox?, second: PolygonBox?): Int {
        return  second!!.conf.compareTo(first!!.conf)
    }
}
