// Stand-in for the text-watermark library's position (minified name k3.d_2): relative x and y
// (0..1 of the image) and a rotation in degrees.
package k3

class d_2(@JvmField var x: Double, @JvmField var y: Double) {
    @JvmField var rotation = 0.0

    fun d(rotation: Double): d_2 {
        this.rotation = rotation
        return this
    }
}
