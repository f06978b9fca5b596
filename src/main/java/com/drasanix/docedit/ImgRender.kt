/*
 * Lays out bitmaps from an image-to-PDF request onto pages and writes each image's page index,
 * position and size, plus each page's content box and margins. draw resets the layout and sends
 * the images in order through rendImage2Content. That method opens a page with createPageContent
 * when none is open, places the image with drawImage and closes the page with endDrawPage once
 * little height is left. currentPage is the single open page. drawImage may close it and open
 * another, and endDrawPage spreads the leftover height among the page's images before clearing it.
 */
package com.drasanix.docedit

import app.pdf.PageSizes
import java.io.FileNotFoundException
import kotlin.math.max

/// 把图片渲染为PDF
class ImgRender (request: Img2PDFRequest)
{

    companion object {
        const val TAG = "ImgRender";
    }

    val request: Img2PDFRequest;

    /**
     * pages and images are the request's own lists, so the layout written here is also seen
     * through the request.
     */
    val pages: ArrayList<Img2PDFRequest.Page>;

    val images: ArrayList<Img2PDFRequest.ImageItem>;

    /**
     * Holds the page being filled. It is null before the first image and after endDrawPage, and
     * rendImage2Content opens a new page whenever it finds null.
     */
    var currentPage: Img2PDFRequest.Page? = null;

    //region
    init {
        this.request = request;
        pages = request.pages;
        images = request.images;
    }

    //endregion init

    /// 创建新页面
    fun createPageContent(img_item: Img2PDFRequest.ImageItem) : Img2PDFRequest.Page {
        val pg = Img2PDFRequest.Page();
        // The index is the page's position in pages, which drawImage stores as pageIdx and
        // endDrawPage matches on.
        pg.index = pages.size;
        pages.add(pg);

        var pgSize = request.pdfSetting.pgSize;
        // With "auto", the page takes the image's pixel size, which createPageSize scales down
        // when the image is large; otherwise the named size is used.
        var size = if (pgSize == "auto") {
            createPageSize(img_item.bitmap!!.width.toFloat(), img_item.bitmap!!.height.toFloat())
        } else {
            PageSizes.PageType.fromName(pgSize);
        }

        val margins = ArgHelper.parseMargin(request.pdfSetting.margin);

        // Margins are top, right, bottom, left, so width loses right and left; for example, a 595
        // wide page with margin "36" leaves 523.
        pg.width = size.width - margins[1] - margins[3];
        pg.height = size.height - margins[0] - margins[2];
        pg.marginTop = margins[0];
        pg.marginRight = margins[1];
        pg.marginBtm = margins[2];
        pg.marginLeft = margins[3];


        // For landscape, the box is swapped and each margin moves one side over: the old right
        // becomes the top.
        // An auto-sized page already has the image's shape and is never turned.
        if (pgSize != "auto" && (request.pdfSetting.orientation == PdfSetting.OrientationEnum.Horz.value
            || (request.pdfSetting.orientation == PdfSetting.OrientationEnum.Auto.value
                    && img_item.bitmap!!.width > img_item.bitmap!!.height))) {
            val t = pg.width;
            pg.width = pg.height;
            pg.height = t;
            val tt = pg.marginTop;
            pg.marginTop = pg.marginRight;
            pg.marginRight = pg.marginBtm;
            pg.marginBtm = pg.marginLeft;
            pg.marginLeft = tt
        }



        return pg;
    }

    fun createPageSize(width: Float, height: Float) : PageSizes.PageType {
        // Example: 4000 by 3000 gives area 12,000,000 and rate about 1.697, so the page is about
        // 2357 by 1768. Smaller images keep their pixel size, and the divisor never exceeds 19.37.
        var area = (width * height).toLong();
        if (area < 7072135) return PageSizes.PageType(width, height);

        var rate = (area * 1.0f / 7072135);
        if (rate < 19.37f) {
            return PageSizes.PageType(width / rate, height / rate);
        }
        else {
            return PageSizes.PageType(width  / 19.37f, height / 19.37f);
        }
    }

    /// 绘图
    @Throws(FileNotFoundException::class)
    fun draw(forceDraw: Boolean = false) : Img2PDFRequest {
        // A request whose images all have a page index is returned as is unless forceDraw is set.
        // Otherwise a new request is built over the same page and image lists.
        if (!forceDraw && images.all { x -> x.pageIdx >= 0 }) return request;
        // Page indices come from pages.size, so clearing restarts them at 0. Indices from an earlier
        // layout are dropped, or endDrawPage would count images not yet drawn on its page.
        pages.clear();
        images.forEach { x -> x.pageIdx = -1 };
        for (img in images) {
            // Bitmaps are loaded before layout because createPageContent and drawImage read their
            // width and height.
            img.loadBitmap();
            rendImage2Content(img);
        }

        // Closes the last page so its leftover height is spread like that of the other pages.
        endDrawPage();

        val result = Img2PDFRequest();
        result.pages = pages;
        result.images = images;
        result.quality = request.quality;
        result.pdfSetting = request.pdfSetting;
        return result;
    }

    /// 绘制图片
    fun drawImage(img_item: Img2PDFRequest.ImageItem) {
        if (currentPage == null) return;
        val imgW = img_item.bitmap!!.width;
        val imgH = img_item.bitmap!!.height;

        // 内容填充， 固定内容时，不考虑填充
        var contentW = currentPage!!.width;
        var contentOffTop = currentPage!!.offTop;
        var contentH = currentPage!!.height;
        var availW = 0f
        var availH = 0f;

        //region 内容固定填充， 直接计算位置
        if (!(img_item.height <= 0 || img_item.width <= 0)) {
            val askW = img_item.width;
            val askH = img_item.height;
            availW = contentW - 0;
            if (img_item.width > availW) {
                img_item.height = img_item.height * availW / img_item.width
                img_item.width = availW;
            }

            availH = contentH - contentOffTop;
            if (img_item.height > availH) {
                // A new page is started only if the current one already holds content. A nearly
                // empty page instead shrinks the image to fit. A new page may differ in size or be
                // turned, so the asked size is fitted to its own width and height.
                if (currentPage!!.offTop > 10) {
                    endDrawPage();
                    currentPage = createPageContent(img_item);
                    contentOffTop = currentPage!!.offTop;
                    contentH = currentPage!!.height;
                    availH = contentH - contentOffTop;
                    img_item.width = minOf(askW, currentPage!!.width);
                    img_item.height = askH * img_item.width / askW;
                }

                if (img_item.height > availH) {
                    img_item.width = img_item.width * availH / img_item.height;
                    img_item.height = availH;
                }
            }

            img_item.posX = 0 + 0f
            img_item.posY = contentOffTop;
            img_item.pageIdx = currentPage!!.index;
            currentPage!!.offTop += img_item.height;
            return;

        }
        //endregion

        // no size given: an auto-sized page takes the whole image
        if (request.pdfSetting.pgSize == "auto") {
            // A page holding content (offTop at least 10) is closed first. Because offTop is then
            // set to the full height, rendImage2Content closes this page right after the image.
            if (currentPage!!.offTop >= 10) {
                endDrawPage();
                currentPage = createPageContent(img_item);
            }

            img_item.height = currentPage!!.height;
            img_item.width = currentPage!!.width;
            img_item.posX = 0f;
            img_item.posY = 0f;
            img_item.pageIdx = currentPage!!.index;
            currentPage!!.offTop = img_item.height;
            return;
        }

        // The image's ratio of height to width is compared with the ratio of the space left; if
        // the space is more than 0.15 flatter and the page holds content, a new page is started.
        // Example: a 500 by 700 box with offTop 400 gives 0.6, so a 1000 by 800 image (0.8) moves
        // to a new page, where it becomes 500 by 400.
        val rate: Float = 1.0f * imgH / imgW;
        var cRate = 1.0f * (contentH - contentOffTop) / (contentW - 0);
        if (cRate - rate < -0.15) {
            if (currentPage!!.offTop >= 10) {
                endDrawPage();
                currentPage = createPageContent(img_item);

                contentW = currentPage!!.width;
                contentOffTop = currentPage!!.offTop;
                contentH = currentPage!!.height;
                cRate = 1.0f * (contentH - contentOffTop) / (contentW - 0);
            }

        }

        img_item.pageIdx = currentPage!!.index;

        // When the space is still flatter, the image fills the remaining height, is centred across
        // and the page is marked full; for example, a 0.7 image in a 500 by 300 space becomes
        // about 429 by 300 at x about 36.
        if (cRate - rate < 0) {
            img_item.height = contentH - contentOffTop;
            img_item.width = img_item.height / rate;
            img_item.posY = contentOffTop;
            img_item.posX = 0 + (contentW - 0 - img_item.width) / 2;
            currentPage!!.offTop = contentH;
        }
        else {
            // Otherwise the image takes the full width and offTop advances by its height.
            img_item.width = contentW - 0;
            img_item.height = img_item.width * rate;
            img_item.posX = 0f
            img_item.posY = contentOffTop
            currentPage!!.offTop += img_item.height;
        }
    }


    //------------------------------------------------------------
    fun endDrawPage() {
        if (currentPage == null) return;
        // Images come in list order, which on one page is also their top-to-bottom order, as the
        // gap sums below need.
        val imgs = images.filter { x -> x.pageIdx == currentPage!!.index };
        if (imgs.isEmpty())
        {
            // An empty page only clears currentPage; nothing is spread.
            currentPage = null;
            return;
        }

        //region 平均分配 剩余空间
        val avgHeight = currentPage!!.height - currentPage!!.offTop;
        val spanList = ArrayList<Float>()
        var lastY = 0.0f;
        for (img in imgs) {
            val span = max(img.posY - lastY, 0.1f)
            lastY = img.posY + img.height;
            spanList.add(span);
        }
        spanList.add(max(currentPage!!.offTop - lastY, 0.1f));

        val sum = spanList.sum()
        var offY = 0f;
        for ((idx, img) in imgs.withIndex()) {
            offY += spanList[idx] * avgHeight / sum;
            img.posY += offY;
        }

        currentPage!!.offTop = currentPage!!.height;
        //endregion

        currentPage = null;
    }

    //------------------------------------------------------------
    fun rendImage2Content(img_item: Img2PDFRequest.ImageItem) {
        if (currentPage == null) currentPage = createPageContent(img_item);

        drawImage(img_item)

        // The page is closed once the height left is at most 5% of its width, for example 25 or
        // less on a 500 wide page.
        val remainH = currentPage!!.height - currentPage!!.offTop;
        if (remainH / currentPage!!.width <= 0.05)
            endDrawPage();
    }


}
