/*
 * Merges the PDF files at the given paths, in list order, into one output stream.
 */
package com.drasanix.docedit

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

class PdfMerger(private val filePaths: List<String>) {
    companion object

    @Throws(IOException::class)
    fun mergeAndSave(outStream: OutputStream) {
        val merge = PDFMergerUtility()
        merge.documentMergeMode = PDFMergerUtility.DocumentMergeMode.OPTIMIZE_RESOURCES_MODE
        for (pth in filePaths) {
            val file = File(pth.replace("file://", ""))
            if (!file.isFile) {
                throw FileNotFoundException(pth);
            }
            merge.addSource(file)
        }
        // Setting the destination file
        merge.destinationStream = outStream;
        // Merging the documents
        merge.mergeDocuments(MemoryUsageSetting.setupMixed(150L * 1024 * 1024));
    }
}
