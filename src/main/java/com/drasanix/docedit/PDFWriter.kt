/*
 * Renders an image layout into a PDF file. create gets laid-out pages and images from ImgRender
 * and adds one PDF page per layout page, sized to its content plus margins. It draws the images
 * assigned to that page and may stamp a page number through setPageNumber. If either password is
 * set, encryptPdf attaches protection, which has to happen before save writes the file.
 */
package com.drasanix.docedit

import android.graphics.Bitmap
import app.uniutil.UniUtils
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.CCITTFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object PDFWriter {
    val TAG = PDFWriter::class.java.simpleName

    @Throws(IOException::class)
    fun create(request: Img2PDFRequest, file: File) {
        val drawer = ImgRender(request)
        val imgReq = drawer.draw()
        val doc = PDDocument()
        // The document is closed on failure too, which frees its pages and scratch memory.
        try {
            // pageNum is 1-based for the printed numbers, while pageIdx on images is 0-based,
            // hence the pageNum - 1 in the filter.
            var pageNum = 0
            for (page in imgReq.pages) {
                pageNum++
                val pWidth = page.width + page.marginLeft + page.marginRight
                // For example, height 800 with a top margin of 20 and a bottom margin of 30 gives
                // an 850-point page.
                val pHeight = (page.height + page.marginTop + page.marginBtm)
                val pdPage = PDPage(PDRectangle(pWidth, pHeight))
                doc.addPage(pdPage)
                // 渲染pageNum相同的图片
                val images = imgReq.images.filter { it.pageIdx == pageNum - 1 }
                // The arguments are APPEND, compress and reset graphics state; the stream must be
                // closed before the next page is built.
                val pageStream = PDPageContentStream(
                    doc, pdPage,
                    PDPageContentStream.AppendMode.APPEND, true, true
                )
                for (img in images) {
                    img.loadBitmap()
                    val extension = UniUtils.getFileExtension(img.imgPath)
                    // A positive per-image quality wins over the request's; it is a percentage, so
                    // 85 becomes 0.85.
                    val quality = if (img.quality > 0) img.quality else request.quality
                    val pdImg: PDImageXObject = when (extension) {
                        "tif", "tiff" -> {
                            // TIFF input is stored as CCITT fax data, which holds black and white
                            // only, instead of JPEG. The fax encoder takes only a 1-bit (ALPHA_8)
                            // bitmap, so a colour or grey one goes to JPEG like the rest.
                            if (img.bitmap!!.config == Bitmap.Config.ALPHA_8) CCITTFactory.createFromImage(doc, img.bitmap)
                            else JPEGFactory.createFromImage(doc, img.bitmap, quality.toFloat() * 0.01f)
                        }
                        else -> {
                            JPEGFactory.createFromImage(doc, img.bitmap, quality.toFloat() * 0.01f)
                        }
                    }

                    // 按图片的位置和大小放在页面上
                    val x0 = img.posX
                    // Layout y counts down from the top of the content area, while PDF y counts up
                    // from the bottom: y0 is the image's top edge and y1 its bottom edge.
                    val y0 = page.height - img.posY
                    val x1 = img.posX + img.width
                    val y1 = (page.height - (img.posY + img.height))
                    // drawImage takes the lower-left corner and a size; page.height 800, posY 100,
                    // height 200 and marginBtm 30 give y0 700 and y1 500, so the image spans y 530
                    // to 730.
                    pageStream.drawImage(pdImg, x0 + page.marginLeft,
                        y1 + page.marginBtm, x1 - x0, y0 - y1
                    )
                }
                // With pgNumStartAt 3, pages 1 and 2 get no number and page 5 shows 3.
                if (request.pdfSetting.pgNumPos != PdfSetting.PgNumPosEnum.None.value
                    && pageNum >= request.pdfSetting.pgNumStartAt) {
                    val txt = (pageNum - request.pdfSetting.pgNumStartAt + 1).toString()
                    setPageNumber(pageStream, page, request.pdfSetting.pgNumPos, txt);
                }
                pageStream.close()
            }
            if (!request.pdfSetting.password.isNullOrBlank() ||
                !request.pdfSetting.editPwd.isNullOrBlank()) {
                encryptPdf(doc, request.pdfSetting.password, request.pdfSetting.editPwd);
            }
            FileOutputStream(file).use {
                doc.save(it)
            }
        } finally {
            doc.close()
        }
    }

    /**
     * Anyone who opens the file with the user password cannot print or extract content, while the
     * owner password keeps full rights. Both passwords are trimmed, and a null one stays null.
     */
    @Throws(IOException::class)
    fun encryptPdf(doc: PDDocument, userPwd: String?, ownerPwd: String?) {
        val ap = AccessPermission()
        // disable printing and content extraction
        ap.setCanPrint(false)
        ap.setCanExtractContent(false)
        // Owner password -- 编辑/所有者
        // User password (to open the file but with restricted permissions) -- 查看密码
        val spp = StandardProtectionPolicy(ownerPwd?.trim(), userPwd?.trim(), ap)
        // define the length of the encryption key.
        spp.setEncryptionKeyLength(128)
        doc.protect(spp);

    }

    @Throws(IOException::class)
    fun setPageNumber(pageStream: PDPageContentStream, page: Img2PDFRequest.Page,
                      pos: String, txt: String) {
        val font: PDFont = PDType1Font.HELVETICA
        val fontSize = 15F
        val descriptor = font.fontDescriptor
        // Font metrics are in thousandths of the font size: a cap height of 700 units at 15 points
        // is 10.5 points, and the text width scales the same way.
        val capHeight = descriptor.capHeight * 0.001f * fontSize
        val textWidth = font.getStringWidth(txt) * 0.001f * fontSize
        val margin = 15F
        // Centres the caps in the bottom margin: marginBtm 40 and a cap height of 10 put the
        // baseline at 15, with the caps reaching 25. A smaller margin falls back to 15 points up,
        // which may overlap the content.
        val y = if (page.marginBtm > capHeight)
            (page.marginBtm - capHeight) * 0.5F else margin
        val x: Float
        if (pos == PdfSetting.PgNumPosEnum.BtmLeft.value) {
            x = maxOf(page.marginLeft, margin)
        } else if (pos == PdfSetting.PgNumPosEnum.BtmRight.value) {
            x = page.width - textWidth + page.marginLeft
        } else {
            // Width 500, marginLeft 30 and text 20 wide give x = 270.
            x = (page.width - textWidth) * 0.5F + page.marginLeft
        }
        pageStream.beginText()
        pageStream.setFont(font, fontSize)
        pageStream.setNonStrokingColor(0, 0, 0)
        pageStream.newLineAtOffset(x, y)
        pageStream.showText(txt)
        pageStream.endText()
    }
}
