package app.pdf

import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import a3.d_2
import a3.i_2
import a3.l_2

/**
 * Collects the images drawn on the pages together with their drawn size.
 */
class PdfImageExtractor : x2.b() {
    val imageCache = HashMap<String, PageSizes.ImageInfo>()
    var duplicateCount = 0

    var drawOperatorName: String

    init {
        val drawOperator = y2.a()
        drawOperatorName = drawOperator.b()
        a(z2.a())
        a(drawOperator)
        a(z2.e_2())
        a(z2.d_2())
        a(z2.c_2())
        a(z2.f_2())
    }


    fun processXObject(objectName: i_2): Boolean {
        val xobject = h().getXObject(objectName) ?: return false
        // Cache Image
        val resource = resolveResource(objectName) ?: return false
        // Only the first draw of a key is stored, so a repeated draw keeps the first drawn size.
        val cacheKey = "${resource.m()}_${resource.j()}"

        // Only images are cached, so a form drawn again is processed again.
        if (imageCache.containsKey(cacheKey)) {
            duplicateCount++
            return true
        }

        if (xobject is PDFormXObject) {
            this.y(xobject)
        } else if (xobject is PDImageXObject) {
            val imgWidth = f().currentTransformationMatrix.k()
            val imgHeight = f().currentTransformationMatrix.l()
            // skip images drawn at (almost) zero size
            if (imgWidth < 0.1 || imgHeight < 0.1) return true;
            imageCache[cacheKey] = PageSizes.ImageInfo(
                d(), xobject,
                objectName, imgWidth, imgHeight
            )
        } else {
            // Returning false lets m hand the operation to super.m.
            return false;
        }

        return true;
    }

    fun resolveResource(objectName: i_2): l_2? {
        val xobjectDic = h().cosObject.C(i_2.J9) as d_2? ?: return null
        return xobjectDic.Y(objectName) as l_2?
    }

    override fun m(
        operation: y2.c_2?,
        operands: List<a3.b>?
    ) {
        // Operations with null operation or operands are ignored entirely.
        if (operation == null || operands == null) return;
        if (operation.c() == drawOperatorName) {
            // The first operand must be a name, otherwise the cast throws.
            if (processXObject(operands[0] as i_2)) return
        }
        super.m(operation, operands)
    }


    companion object

}
