// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer, pdfium inside), which
// the Robolectric host lacks: a Robolectric shadow that reads the document with pdfbox-android and
// renders its pages through pdfbox-android's renderer. Registered for every run in
// src/test/resources/robolectric.properties.
package shadows;

import android.app.ActivityThread;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    PDDocument document;
    PdfRenderer.Page currentPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // A document that needs a password fails here with the IOException of PDDocument.load,
        // where the device's renderer throws SecurityException. A descriptor that cannot seek is
        // not checked here, while the device's renderer rejects it with IllegalArgumentException.
        if (input == null) throw new NullPointerException("File descriptor cannot be null!");
        if (!PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(ActivityThread.currentApplication());
        this.input = input;
        try {
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) throws Exception {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        Constructor<PdfRenderer.Page> c = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        c.setAccessible(true);
        currentPage = c.newInstance(realRenderer, index);
        return currentPage;
    }

    @Implementation
    protected void close() throws IOException {
        throwIfClosed();
        // The device's renderer throws IllegalStateException when a page is still open; this
        // closes the page instead.
        if (currentPage != null) currentPage.close();
        document.close();
        document = null;
        input.close();
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }
}
