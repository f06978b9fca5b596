/*
 * Loads one PDF into a PDDocument when the editor is built and keeps it open for every later call,
 * until save or close closes it. Callers can read page sizes, keep a chosen set of pages, stamp an
 * image over every page, and re-encode embedded images toward a smaller size while a Flow reports
 * progress. Page-size code treats a rotation of 90 or 270 as swapping width and height.
 * getPageSizes and stampMarks group pages by their height-to-width ratio, formatted to one
 * decimal, so their keys match. Each new image goes through createImage: JPEG for colour, plus a
 * flate-compressed gray soft mask from createAlphaMask when there is alpha.
 */
package app.pdf

import android.graphics.Bitmap
import android.graphics.Color
import com.drasanix.docedit.DocInfo
import com.drasanix.imgprocesser.ImgHandler
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSObject
import com.tom_roush.pdfbox.filter.FilterFactory
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColorSpace
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceGray
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.Dispatchers
import logging.Logger
import com.drasanix.docedit.PDFWriter
import com.drasanix.unibase.AdrUtils.Companion.scaleBitmapTo
import app.uniutil.ShareResult
import org.acra.ktx.sendWithAcra

@Suppress("MemberVisibilityCanBePrivate", "unused")
class PdfImageEditor(
   stream: InputStream? = null, filePath: String? = null, password: String = ""
) {
   companion object


   /**
    * A non-null stream wins over filePath; with no stream and a null or blank path this throws
    * IllegalArgumentException. `use` closes the input stream once loading ends.
    */
   private val document: PDDocument = (stream ?: filePath?.let {
      if (!it.isBlank()) FileInputStream(File(it)) else null
   } ?: throw IllegalArgumentException("pdf file not found")).use { s ->
      PDDocument.load(s, password)
   }


   fun getDocInfo(): DocInfo {
      val docInfo = DocInfo()
      docInfo.pageNumber = document.numberOfPages
      docInfo.editProtect = isEncrypted()
      val pages = mutableListOf<DocInfo.DocPageInfo>()
      for (page in document.pages) {
         var pageSize = page.mediaBox
         // Reports the page as it is displayed: a 595x842 media box with rotation 90 comes out 842
         // wide and 595 high.
         if (page.rotation == 90 || page.rotation == 270) {
            pageSize = PDRectangle(pageSize.height, pageSize.width)
         }
         val info = DocInfo.DocPageInfo()
         info.height = pageSize.height.roundToInt()
         info.width = pageSize.width.roundToInt()
         pages.add(info)
      }
      docInfo.pages = pages
      return docInfo
   }

   /**
    * @param pageIdxs 页码 0 起始
    */
   fun selectPages(pageIdxs: List<Int>) {
      // Flattens the page tree into its Page leaves in document order, then refills the root Pages
      // node's Kids with only the chosen ones. Intermediate Pages nodes drop out of the tree, and
      // a repeated index adds the same page dictionary twice.
      val pdfCatalog: COSDictionary = document.document.trailer.getDictionaryObject(COSName.ROOT) as COSDictionary
      val pages = ArrayList<COSBase>()
      val pdfPages = pdfCatalog.getDictionaryObject(COSName.PAGES) as COSDictionary
      val kids = pdfPages.getCOSArray(COSName.KIDS) as COSArray
      collectPages(pdfPages, pages)
      kids.clear()
      for (idx in pageIdxs) {
         // Kids has already been cleared here, and the document is closed before throwing, so this
         // editor can't be used after a bad index.
         if (idx >= pages.size) {
            document.close()
            throw IllegalStateException("cannot find page ${idx + 1} of pdf, total found: ${pages.size}")
         }
         kids.add(pages[idx])
      }
      var pdfPageTree: COSDictionary? = pdfPages
      // Writes the new Count on this node and on each ancestor reached through Parent (or P).
      while (pdfPageTree != null) {
         pdfPageTree.setInt(COSName.COUNT, pageIdxs.size)
         pdfPageTree = pdfPageTree.getDictionaryObject(COSName.PARENT, COSName.P) as COSDictionary?
      }
   }

   /**
    * Recurses depth-first through nested Pages nodes and resolves indirect references. Entries
    * that are not dictionaries, or have an unknown Type, are logged and skipped, so selectPages'
    * indexes count only Page leaves.
    */
   fun collectPages(pageTree: COSDictionary, pages: ArrayList<COSBase>) {
      val kids = pageTree.getCOSArray(COSName.KIDS) as COSArray
      for (cosBase in kids) {
         val item = if (cosBase is COSObject) cosBase.getObject() else cosBase
         if (item !is COSDictionary) {
            Logger.warn("unknown type for [${pages.size}]: ${item.javaClass.name}")
            continue
         }
         val type = item.getCOSName(COSName.TYPE)
         if (type == COSName.PAGES) {
            collectPages(item, pages)
         } else if (type == COSName.PAGE) {
            pages.add(item)
         } else {
            Logger.warn("unknown cos type for [${pages.size}]: ${type.name}")
         }
      }
   }

   /**
    * @param quality 0-100
    */
   fun createImage(bm: Bitmap, quality: Float = 75f, mask: Bitmap? = null): PDImageXObject {
      // An RGB_565 copy drops alpha before JPEG encoding, while `bm` keeps its alpha for the mask
      // below.
      val rgbBm = if (bm.hasAlpha()) {
         bm.copy(Bitmap.Config.RGB_565, false)
      } else {
         bm
      }

      val stream = ByteArrayOutputStream()
      val extras = hashMapOf<String, Any?>()
      ImgHandler.compressBitmap(rgbBm, quality, stream, infoMap = extras)
      // compressBitmap must leave the bitmap it encoded under "outImg". Its size can differ from
      // the input, so the mask is scaled to it.
      val outBm = extras["outImg"] as Bitmap
      val bmBytes = stream.toByteArray()
      val pdfImg: PDImageXObject =
         JPEGFactory.createFromByteArray(document, bmBytes)
      // without an explicit mask, an image with alpha supplies its own
      val bmMask = mask ?: if (bm.hasAlpha()) bm else null
      if (bmMask != null) {
         val scaledMask = if (outBm.width != bmMask.width || outBm.height != bmMask.height) {
            bmMask.scaleBitmapTo(outBm.width, outBm.height, true)
         } else bmMask
         createAlphaMask(document, scaledMask)?.let {
            pdfImg.cosObject.setItem(COSName.SMASK, it)
         }
      }

      // rgbBm is recycled only when it is a copy, so a caller's bitmap without alpha is left
      // alone.
      outBm.recycle(); if (bm.hasAlpha()) rgbBm.recycle()
      return pdfImg
   }

   /**
    * A soft mask is preferred, and a hard mask is used only when it is a stencil. This keeps
    * transparency when compressImages re-encodes an image.
    */
   private fun getMaskBitmap(pdfImg: PDImageXObject): Bitmap? {
      val sm = pdfImg.softMask
      if (sm != null) {
         return sm.opaqueImage
      }
      val m = pdfImg.mask
      if (m != null && m.isStencil) {
         return m.opaqueImage
      }
      return null
   }

   fun getPageSizes(): Map<String, PDRectangle> {
      val map = hashMapOf<String, PDRectangle>()
      val a4 = PDRectangle.A4
      val a4Area = a4.height * a4.width
      for (page in document.pages) {
         var pageSize = page.mediaBox
         if (page.rotation == 90 || page.rotation == 270) {
            pageSize = PDRectangle(pageSize.height, pageSize.width)
         }
         // An A4 page, 595x842, gives 842/595 = 1.415, so key "1.4".
         val key = String.format("%.1f", pageSize.height / pageSize.width)
         if (!map.containsKey(key)) {
            // Rescales to A4's area and keeps the ratio. A 1190x1684 page has four times A4's
            // area, so scale is 2 and the result is 595x842.
            val scale = (pageSize.width * pageSize.height / a4Area).pow(0.5f)
            map[key] = PDRectangle(pageSize.width / scale, pageSize.height / scale)
         }
      }
      return map
   }

   fun stampMarks(marks: Map<String, Bitmap>) {
      val images = hashMapOf<String, PDImageXObject>()
      for (page in document.pages) {
         var pageSize = page.mediaBox
         if (page.rotation == 90 || page.rotation == 270) {
            pageSize = PDRectangle(pageSize.height, pageSize.width)
         }
         val key = String.format("%.1f", pageSize.height / pageSize.width)

         if (!images.containsKey(key)) {
            // A ratio with no bitmap falls back to the first one, and an empty map makes first()
            // throw. One image object is made per ratio and reused on every page with that ratio.
            val bm = marks[key] ?: marks.values.first()
            images[key] = createImage(bm)
         }
         val img = images[key] ?: continue
         // Appends a compressed stream with a reset graphics state, then draws the image over the
         // whole media box.
         PDPageContentStream(
            document, page, PDPageContentStream.AppendMode.APPEND, true, true
         ).use { csBuilder ->
            csBuilder.drawImage(img, 0f, 0f, page.mediaBox.width, page.mediaBox.height)
         }
      }
   }

   /** @param scale 1 - 100 */
   suspend fun compressImages(scale: Int): Flow<ShareResult> = flow {
      try {
         // Progress runs from 0 to 1000: the first 250 cover the page scan, the rest cover
         // re-encoding.
         if (scale >= 100) {
            emit(ShareResult(1000, 1000))
            return@flow
         }
         val imgExtractor = PdfImageExtractor()
         val scanProgress = 250L
         val total = 1000L
         for ((i, page) in document.pages.withIndex()) {
            imgExtractor.processPage(page)
            val percent = (i * 1f / document.numberOfPages * scanProgress).roundToLong()
            emit(ShareResult(percent, total))
         }
         val imgInfoList =
            imgExtractor.imageCache.values.sortedByDescending { it.scale }
         val totalPixels = imgInfoList.sumOf { it.pixelCount }
         val totalPdfSize = imgInfoList.sumOf { it.image.getStream().length }

         // Quadratic: scale 50 gives 0.25, so 4,000,000 image bytes target 1,000,000.
         val qualityScale = (scale * 0.01f).pow(2f)
         val targetByteSize = (qualityScale * totalPdfSize).roundToInt()
         val oldQuality = ImgHandler.calcQualityFromBytes(totalPixels, totalPdfSize)
         val targetPixels = ImgHandler.calcQuality(targetByteSize, oldQuality)

         val totalPageArea = imgInfoList.sumOf { it.area.toDouble() }
         val totalViewPixels = totalPageArea.roundToLong()
         // The square root turns a pixel-per-area ratio into a linear density, to compare with
         // each item's scale.
         val tgtDPI = (targetPixels * 1f / totalViewPixels).pow(0.5f)
         Logger.debug("all pixel: $totalPixels, all size: $totalPdfSize, downRate: $qualityScale, targetSize: $targetByteSize, oldQuality: $oldQuality, target pixels: $targetPixels, view pixels: $totalViewPixels, tgtDensity: $tgtDPI")
         for (item in imgInfoList) {
            // Items from here on keep the quality they already had and are not given a new one
            // here.
            if (item.scale < tgtDPI) break
            item.oldQuality = ImgHandler.calcQualityFromBytes(item.pixelCount, item.image.getStream().length)
            // Quality shrinks with density: scale 4, target 2 and old quality 80 give 40.
            item.quality = (tgtDPI / item.scale * item.oldQuality).toFloat()
         }
         val pageProgress = total - scanProgress
         for ((i, item) in imgInfoList.withIndex()) {
            // Images whose new quality is more than 10 above their old one are left as they are.
            if (item.quality > item.oldQuality + 10)
               continue
            val img = item.image.opaqueImage
            val mask = getMaskBitmap(item.image)
            val newImg = createImage(img, item.quality, mask)
            Logger.debug("compress pdf image[${item.imageName}] ${item.oldQuality} -> ${item.quality}, density: ${item.scale} -> $tgtDPI, size: ${item.image.getStream().length} -> ${newImg.getStream().length}")
            // A re-encoded image larger than the original is dropped, and the original stays.
            if (newImg.getStream().length > item.image.getStream().length) {
               Logger.error("compress ${item.imageName.name} bigger than origin, skipped, size: ${item.image.getStream().length} -> ${newImg.getStream().length}, density: ${item.scale}, quality: ${item.quality}")
               continue
            }
            // Replaces the XObject under the same resource name, so the page content draws the new
            // image unchanged.
            item.page.resources.put(item.imageName, newImg)
            val progress = (i * 1f / imgInfoList.size * pageProgress).roundToLong()
            // The -2 keeps progress below 1000 until the final emit.
            emit(ShareResult(progress + scanProgress - 2, total))
         }
         emit(ShareResult(total, total))
      } catch (e: CancellationException) {
         // A cancelled or finished collector must get its exception back, not another emit.
         throw e
      } catch (e: Exception) {
         Logger.error(e, "compress pdf images error")
         // Failures reach the collector as a -1/-1 result with the message instead of being
         // thrown, and are also reported through ACRA.
         emit(ShareResult(-1, -1, e.message))
         e.sendWithAcra()
      }
   }.flowOn(Dispatchers.IO)

   /**
    * Builds one byte per pixel from the alpha channel as 8-bit DeviceGray. A bitmap without alpha
    * returns null, so createImage sets no SMask.
    */
   fun createAlphaMask(document: PDDocument, bitmap: Bitmap): PDImageXObject? {
      if (!bitmap.hasAlpha()) return null
      val pixels = IntArray(bitmap.width * bitmap.height)
      bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
      val all = ByteArrayOutputStream()
      for (i in pixels.indices) {
         all.write(Color.alpha(pixels[i]))
      }
      val bytes = all.toByteArray()
      return createCompressedImage(
         document, bytes, bitmap.width, bitmap.height, 8, PDDeviceGray.INSTANCE
      )
   }

   fun createCompressedImage(
      document: PDDocument,
      data: ByteArray,
      width: Int,
      height: Int,
      bitsPerComponent: Int,
      colorSpace: PDColorSpace,
   ): PDImageXObject {
      // flate-encode the raw samples and embed them as a FlateDecode image stream
      val deflated = ByteArrayOutputStream()
      val methodZIP = COSName.FLATE_DECODE
      // Deflates the raw samples into `deflated`, so the image stream is stored with the
      // FlateDecode filter.
      FilterFactory.INSTANCE.getFilter(methodZIP).encode(ByteArrayInputStream(data), deflated, COSDictionary(), 0)
      val result = ByteArrayInputStream(deflated.toByteArray())

      return PDImageXObject(
         document, result, methodZIP, width, height, bitsPerComponent, colorSpace
      )
   }

   /**
    * Security removal is only flagged here and takes effect during save. The document is closed
    * afterwards, so the editor is spent.
    */
   fun save(out: OutputStream, removeProtection: Boolean = true) {
      if (removeProtection) removeSecurity()
      document.save(out)
      document.close()
   }

   fun close() {
      document.close()
   }

   /**
    * Only sets the flag; removal takes place when the document is saved.
    */
   fun removeSecurity() {
      document.setAllSecurityToBeRemoved(true)
   }

   fun encrypt(userPassword: String?, ownerPassword: String?) {
      PDFWriter.encryptPdf(document, userPassword, ownerPassword)
   }

   fun isEncrypted(): Boolean {
      return document.isEncrypted
   }
}
