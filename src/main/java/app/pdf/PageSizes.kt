/*
 * Holds the PDFBox setup call, the named page sizes that newPage uses, and ImageInfo, the record
 * PdfImageExtractor keeps for each drawn image.
 */
package app.pdf

import android.content.Context
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSName
import kotlin.math.pow

class PageSizes {

    companion object Initializer {
        /** Runs the one-time initialization unless it has already been done. */
        fun ensureInitialized(ctx: android.content.Context) {
            if (PDFBoxResourceLoader.isReady()) return
            PDFBoxResourceLoader.init(ctx)
        }
    }

    /** Type of PDF Page in 72 dpi*/
    class PageType(var width: Float, var height: Float) {
        companion object PageTypeCompanion {
            val A3 = PageType(842.0f, 1190.0f)
            val A4 = PageType(595.0f, 842.0f)
            val A5 = PageType(421.0f, 595.0f)
            val B5 = PageType(501.0f, 709.0f)
            val Letter = PageType(612.0f, 792.0f)
            val Legal = PageType(612.0f, 1008.0f)
            val Ledger = PageType(1224.0f, 792.0f)

            val sizesByName: Map<String, PageType> = mapOf(
                "A3" to PageType.A3,
                "A4" to PageType.A4,
                "A5" to PageType.A5,
                "B5" to PageType.B5,
                "Letter" to PageType.Letter,
                "Legal" to PageType.Legal,
                "Ledger" to PageType.Ledger
            )

            fun getSizes(): Map<String, PageType> {
                return sizesByName
            }

            /**
             * The lookup is exact and case-sensitive, and an unknown name throws
             * IllegalArgumentException.
             */
            fun fromName(name: String): PageType =
                getSizes()[name]
                    ?: throw IllegalArgumentException("unknown page type: $name")


        }
    }

    class ImageInfo(
        val page: PDPage,
        val image: PDImageXObject,
        val imageName: COSName,
        val width: Float,
        val height: Float
    ) {
        val area = height * width
        /**
         * The multiplication is done as a Long so large pixel counts do not overflow Int.
         */
        val pixelCount = image.width.toLong() * image.height
        /**
         * scale is the number of pixels per drawn unit along one side: 1200 × 1600 px drawn at 300
         * × 400 gives 1,920,000 / 120,000 = 16, so the scale is 4.
         */
        val scale = (pixelCount * 1.0 / area).pow(0.5)
        var quality = 75f
        var oldQuality: Int = 0
    }

}
