/*
 * Walks page content streams with only the operators for the transformation matrix, saved states,
 * graphics-state parameters and drawing XObjects registered. processOperator sends each draw to
 * processXObject, which enters forms through showForm. For images, it stores an ImageInfo in
 * imageCache, with the drawn size read from the current matrix. Entries are keyed by the indirect
 * object's number and generation, so an image drawn again raises duplicateCount instead of being
 * stored twice.
 */
package app.pdf

import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.contentstream.PDFStreamEngine
import com.tom_roush.pdfbox.contentstream.operator.DrawObject
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.contentstream.operator.state.Concatenate
import com.tom_roush.pdfbox.contentstream.operator.state.Restore
import com.tom_roush.pdfbox.contentstream.operator.state.Save
import com.tom_roush.pdfbox.contentstream.operator.state.SetGraphicsStateParameters
import com.tom_roush.pdfbox.contentstream.operator.state.SetMatrix
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSObject
import kotlin.math.abs

/**
 * Collects the images drawn on the pages together with their drawn size.
 */
class PdfImageExtractor : PDFStreamEngine() {
    val imageCache = HashMap<String, PageSizes.ImageInfo>()
    var duplicateCount = 0

    /**
     * This is taken from the registered DrawObject so processOperator can recognise draws by name.
     */
    var drawOperatorName: String

    init {
        val drawOperator = DrawObject()
        drawOperatorName = drawOperator.name
        addOperator(Concatenate())
        addOperator(drawOperator)
        addOperator(SetGraphicsStateParameters())
        addOperator(Save())
        addOperator(Restore())
        addOperator(SetMatrix())
    }


    /**
     * Returns true when the draw is fully handled here.
     */
    fun processXObject(objectName: COSName): Boolean {
        val xobject = resources.getXObject(objectName) ?: return false
        // Cache Image
        val resource = resolveResource(objectName) ?: return false
        val cacheKey = "${resource.objectNumber}_${resource.generationNumber}"

        // Only images are stored, so a form is walked again each time it is drawn.
        if (imageCache.containsKey(cacheKey)) {
            duplicateCount++
            return true
        }

        if (xobject is PDFormXObject) {
            this.showForm(xobject)
        } else if (xobject is PDImageXObject) {
            // A mirrored draw gives a negative scale; its size is the absolute value.
            val imgWidth = abs(graphicsState.currentTransformationMatrix.scalingFactorX)
            val imgHeight = abs(graphicsState.currentTransformationMatrix.scalingFactorY)
            // skip images drawn at (almost) zero size
            if (imgWidth < 0.1 || imgHeight < 0.1) return true;
            imageCache[cacheKey] = PageSizes.ImageInfo(
                currentPage, xobject,
                objectName, imgWidth, imgHeight
            )
        } else {
            // Returning false lets processOperator hand the operation to super.processOperator.
            return false;
        }

        return true;
    }

    fun resolveResource(objectName: COSName): COSObject? {
        val xobjectDic = resources.cosObject.getDictionaryObject(COSName.XOBJECT) as COSDictionary? ?: return null
        return xobjectDic.getItem(objectName) as COSObject?
    }

    override fun processOperator(
        operation: Operator?,
        operands: List<COSBase>?
    ) {
        // A null operation or operand list is dropped without reaching the base engine.
        if (operation == null || operands == null) return;
        if (operation.name == drawOperatorName) {
            if (processXObject(operands[0] as COSName)) return
        }
        super.processOperator(operation, operands)
    }


    companion object

}
