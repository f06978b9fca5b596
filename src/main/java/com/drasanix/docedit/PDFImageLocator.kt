/*
 * Walks a page's content stream with PdfBox and records each image XObject drawn on it, keyed by
 * indirect object and generation number. processOperator sends draw-object operations to
 * extractImage. extractImage looks the name up in the current resources, descends into forms with
 * showForm and stores each image with its page and the absolute scale of the current
 * transformation matrix. The other registered operators keep that matrix and the graphics state
 * updated while the stream is read. Keys already seen only raise hitCount.
 */
package com.drasanix.docedit

import app.pdf.PageSizes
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
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.IOException
import kotlin.math.abs

/**
 * This class will run through a given page and find all of the images that are drawn on it and
 * collect them by object key.
 *
 */
class PDFImageLocator : PDFStreamEngine
{
    // 找到所有图片
    val imagePacks: HashMap<String, PageSizes.ImageInfo>;

    /**
     * Default constructor.
     */
    // region construct
    constructor() {
        imagePacks = hashMapOf();

        //Do Operator
        val drawObject = DrawObject()
        // Keeps the name the DrawObject processor reports so processOperator can recognise
        // draw-object calls.
        drawOperatorName = drawObject.getName();
        addOperator(Concatenate());
        addOperator(drawObject);
        addOperator(SetGraphicsStateParameters());
        addOperator(Save());
        addOperator(Restore());
        addOperator(SetMatrix());
    }
    // endregion

    // 获取所有图片
    fun getPdImages() : HashMap<String, PageSizes.ImageInfo> {
        return imagePacks;
    }

    @Throws(IOException::class)
    fun extractImage(objectName: COSName) : Boolean {
        val xobject = getResources().getXObject(objectName);
        if (xobject == null) return false;

        val objectCos = getXObjectCos(objectName);
        if (objectCos == null) return false;

        // The key comes from the raw reference, so an image drawn again, even on a later page read
        // by the same locator, is stored once with the page where it was first seen.
        val cosKey = "${objectCos.objectNumber}_${objectCos.generationNumber}"
        if (imagePacks.containsKey(cosKey)) {
            // 已经到过此图片
            hitCount++;
            return true;
        }

        if (xobject is PDFormXObject) {
            showForm(xobject);
        }
        else if (xobject is PDImageXObject) {
            // A mirrored draw gives a negative scale; its size is the absolute value.
            val tX = abs(this.getGraphicsState().getCurrentTransformationMatrix().getScalingFactorX());
            val tY = abs(this.getGraphicsState().getCurrentTransformationMatrix().getScalingFactorY());
            // Images drawn smaller than 0.1 units in either direction are skipped but still count
            // as handled.
            if (tX < 0.1 || tY < 0.1) return true;

            val page = this.getCurrentPage();
            this.imagePacks.put(cosKey, PageSizes.ImageInfo(page, xobject, objectName, tX, tY));
        }
        else {
            // Neither a form nor an image: false lets processOperator fall back to default
            // handling.
            return false;
        }

        return true;
    }

    // 获取COSBase
    fun getXObjectCos(name: COSName) : COSObject? {
        val resource = this.getResources();
        var xobj = resource.getCOSObject().getDictionaryObject(COSName.XOBJECT) as COSDictionary?;
        if (xobj == null) return null;
        // Returns the raw, unresolved entry, whose object and generation numbers form the key.
        return xobj.getItem(name) as COSObject?
    }

    // region implement
    // 统计个数
    var hitCount = 0;

    // Name of the processed operator.
    val drawOperatorName: String;

    /**
     * {@inheritDoc}
     */
    @Throws(IOException::class)
    override fun processOperator(operator: Operator?, operands: List<COSBase>?) {
        if (operator == null || operands == null) return;
        val operation = operator.getName();
        if (operation == drawOperatorName) {
            // The Do operation have one operand, the object name
            val objectName = operands.get(0);
            // When extractImage handled the name, default processing is skipped; otherwise super
            // handles it like any other operator.
            if (this.extractImage(objectName as COSName))
                return;
        }

        super.processOperator(operator, operands)
    }

    // endregion
}
