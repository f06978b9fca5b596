package pagedetect

/** Page detection as the native page model runs it. */
class PageDetector {
    /**
     * One run's settings: scaleWidth/scaleHeight map the model input's coordinates to the image's
     * pixels, boxes under scoreThreshold are dropped, shortSide is the model input's side, and
     * paddingFactor widens each box by that share of its size.
     */
    class Param(
        var scaleWidth: Float = 1f,
        var scaleHeight: Float = 1f,
        var scoreThreshold: Float = 0.5f,
        var shortSide: Int = 480,
        var paddingFactor: Float = 0f,
    )
}
