/*
 * Lays out the request's images on PDF pages, top to bottom. build clears the pages and every
 * image's page index, then sends each image to addImage. addImage opens a page through newPage
 * when currentPage is null, lets placeImage set the image's size, position and page index below
 * what the page already holds, and calls finishPage once little height is left. currentPage is the
 * state these methods share, and finishPage sets it to null so the next image starts a page.
 */
package app.pdf

import com.drasanix.docedit.Img2PDFRequest
import com.drasanix.docedit.PdfSetting
import kotlin.math.max

class ImageLayouter(val request: Img2PDFRequest) {
    var currentPage: Img2PDFRequest.Page? = null
    val pages = request.pages
    val images = request.images

    /**
     * The index is read before the add, so it equals the page's place in pages. Margins come as
     * top, right, bottom, left and are cut from the base size: A4 (595 × 842) with all margins 10
     * gives a 575 × 822 content area.
     */
    fun newPage(item: Img2PDFRequest.ImageItem): Img2PDFRequest.Page {
        val page = Img2PDFRequest.Page()
        page.index = pages.size
        pages.add(page)
        val pgSize = request.pdfSetting.pgSize
        // "auto" sizes the page from the image's pixel size through fitPageSize. Any other value
        // must be a name known to PageType, or fromName throws.
        val baseSize = if (pgSize == "auto") {
            this.fitPageSize(item.imgWidth.toFloat(), item.imgHeight.toFloat())
        } else {
            PageSizes.PageType.fromName(pgSize)
        }
        val margins = Margins.parseMargins(request.pdfSetting.margin)
        page.width = baseSize.width - margins[1] - margins[3]
        page.height = baseSize.height - margins[0] - margins[2]
        page.marginTop = margins[0]
        page.marginRight = margins[1]
        page.marginBtm = margins[2]
        page.marginLeft = margins[3]
        // Landscape swaps the content width and height and moves each margin one side round. Auto
        // turns the page only when the image is wider than tall. An auto-sized page already has the
        // image's shape and is never turned.
        if (pgSize != "auto" && (request.pdfSetting.orientation == PdfSetting.OrientationEnum.Horz.value
            || (request.pdfSetting.orientation == PdfSetting.OrientationEnum.Auto.value
                    && item.imgWidth > item.imgHeight))
        ) {
            // Swap
            val temp = page.width
            page.width = page.height
            page.height = temp
            page.marginTop = margins[1]
            page.marginRight = margins[2]
            page.marginBtm = margins[3]
            page.marginLeft = margins[0]
        }
        return page
    }


    /**
     * The aspect ratio is kept. From the area limit up, both sides are divided by the area ratio:
     * 4000 × 3000 has area 12,000,000 and ratio about 1.70, giving about 2357 × 1768.
     */
    fun fitPageSize(width: Float, height: Float): PageSizes.PageType {
        val area = (width * height).toLong()
        // Scale down large images, dividing each side by at most 19.37
        if (area < 7072135L) {
            return PageSizes.PageType(width, height)
        }
        val ratio = area * 1.0f / 7072135L
        if (ratio < 19.37f) {
            return PageSizes.PageType(width / ratio, height / ratio)
        }
        return PageSizes.PageType(width / 19.37f, height / 19.37f)
    }


    /** Build layout, might cause side effects on request.images*/
    fun build(force: Boolean = false): Img2PDFRequest {
        // With no images, all() is true, so the request comes back unchanged unless force is set.
        if (!force && images.all { it.pageIdx >= 0 }) {
            return request // no need to rebuild since all images have pageIdx
        }
        this.pages.clear()
        // Indexes from an earlier layout would put images not yet placed on the page being closed.
        images.forEach { it.pageIdx = -1 }
        for (image in images) {
            image.loadImgBounds()
            addImage(image)
        }
        // addImage closes only nearly full pages, so the last page is closed here.
        finishPage()
        val request2 = Img2PDFRequest()
        request2.pages = this.pages
        request2.images = this.images
        request2.quality = request.quality
        request2.pdfSetting = request.pdfSetting
        return request2
    }

    /**
     * Images with no asked size (width or height at most 0) are fitted to the page width. Images
     * with a size keep it and are only shrunk to fit.
     */
    fun placeImage(image: Img2PDFRequest.ImageItem) {
        if (currentPage == null) return
        val imgWidth = image.imgWidth
        val imgHeight = image.imgHeight
        var rw = currentPage!!.width
        var oy = currentPage!!.offTop
        var rh = currentPage!!.height
        if (image.height <= 0.0f || image.width <= 0.0f) {
            // With auto page size each image gets its own page: a page with 10 or more height used
            // is closed first, and the image fills the whole content area. offTop set to the full
            // height makes addImage close the page next.
            if (request.pdfSetting.pgSize == "auto") {
                if (currentPage!!.offTop >= 10.0f) {
                    this.finishPage()
                    currentPage = this.newPage(image)
                }
                image.height = currentPage!!.height
                image.width = currentPage!!.width
                image.posX = 0.0f
                image.posY = 0.0f
                image.pageIdx = currentPage!!.index
                currentPage!!.offTop = image.height
                return
            }
            // ratio is height over width. wh2wRatio is negative when the full-width image would be
            // taller than the space left. Example: width 575, height 822, offTop 400, square
            // image: 422 / 575 − 1 ≈ −0.27, below −0.15, so a new page starts.
            val ratio = imgHeight * 1.0f / imgWidth
            var wh2wRatio = (rh - oy) * 1.0f / (rw - 0.0f) - ratio
            if (wh2wRatio < -0.15) {
                if (currentPage!!.offTop >= 10.0f) {
                    this.finishPage()
                    currentPage = this.newPage(image)
                    oy = currentPage!!.offTop
                    rw = currentPage!!.width
                    rh = currentPage!!.height
                    wh2wRatio = (rh - oy) * 1.0f / (rw - 0.0f) - ratio
                }
            }
            image.pageIdx = currentPage!!.index
            // Too tall: the image fills the remaining height, is centred across the width, and the
            // page is marked full.
            if (wh2wRatio < 0.0f) {
                image.height = rh - oy
                image.width = image.height / ratio
                image.posY = oy
                image.posX = 0.0f + (rw - 0.0f - image.width) / 2
                currentPage!!.offTop = rh
            } else {
                image.width = rw - 0.0f
                image.height = image.width * ratio
                image.posX = 0.0f
                image.posY = oy
                currentPage!!.offTop += image.height
            }
            return
        }
        val askedWidth = image.width
        val askedHeight = image.height
        var availableWidth = rw - 0.0f
        // 800 × 400 on a 575-wide page becomes 575 × 287.5.
        if (image.width > availableWidth) {
            image.height = image.height * availableWidth / image.width
            image.width = availableWidth
        }
        var availableHeight = rh - oy
        if (image.height > availableHeight) {
            // A nearly empty page is kept, and the image is shrunk to fit it instead. A new page may
            // differ in size or be turned, so the asked size is fitted to its width and height again.
            if (currentPage!!.offTop > 10f) {
                this.finishPage()
                currentPage = this.newPage(image)
                rh = currentPage!!.height
                image.width = minOf(askedWidth, currentPage!!.width)
                image.height = askedHeight * image.width / askedWidth
            }
            oy = currentPage!!.offTop
            availableHeight = rh - oy
            if (image.height > availableHeight) {
                image.width = image.width * availableHeight / image.height
                image.height = availableHeight
            }
        }

        image.posX = 0.0f
        image.posY = oy
        image.pageIdx = currentPage!!.index
        currentPage!!.offTop = oy + image.height
    }

    /**
     * Spread the height left on the current page over the gaps between its images, then close the page.
     */
    fun finishPage() {
        if (currentPage == null) return
        val page = currentPage!!
        // This matches on page index, which is why build resets every index first. A page with no
        // images stays in pages unchanged.
        val pageImages = images.filter { it.pageIdx == page.index }
        if (pageImages.isEmpty()) {
            currentPage = null
            return
        }
        val restHeight = page.height - page.offTop
        var lastOy = 0.0f
        val pads = mutableListOf<Float>()
        // Each pad is the gap above an image, and the last pad is the gap below the final image.
        // Each is at least 0.1, so touching images still share the space and sum is never zero.
        for (img in pageImages) {
            pads.add(max(img.posY - lastOy, 0.1f))
            lastOy = img.posY + img.height
        }
        pads.add(max(page.offTop - lastOy, 0.1f))
        val sum = pads.sum()
        var ny = 0.0f
        // Example: height 800, two 300-tall images at 0 and 300, offTop 600: the three pads are
        // equal, so each gap gets 200 / 3 and the images land at about 66.7 and 433.3.
        for ((idx, img) in pageImages.withIndex()) {
            ny += pads[idx] * restHeight / sum
            img.posY += ny
        }
        page.offTop = page.height
        currentPage = null
        return
    }

    fun addImage(image: Img2PDFRequest.ImageItem) {
        if (currentPage == null) {
            currentPage = newPage(image)
        }
        placeImage(image)
        val restHeight = currentPage!!.height - currentPage!!.offTop
        // The page closes when the height left is at most 5% of the width, e.g. 28.75 or less on a
        // 575-wide page.
        if (restHeight / currentPage!!.width <= 0.05) {
            this.finishPage()
        }
        return
    }

    companion object Companion {
        const val TAG = "ImgRender"
    }

}
