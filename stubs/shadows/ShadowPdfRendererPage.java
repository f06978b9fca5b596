// Stand-in for a page of the device's PDF renderer (android.graphics.pdf.PdfRenderer.Page): its
// size in points (rotation applied) and rendering into a bitmap, through pdfbox-android. See
// ShadowPdfRenderer.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.rendering.PageDrawer;
import com.tom_roush.pdfbox.rendering.PageDrawerParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.renderer = Shadow.extract(outer);
        this.index = index;
        PDPage page = renderer.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = Math.round(turned ? box.getHeight() : box.getWidth());
        height = Math.round(turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /** Without a transform the page fills the bitmap; with one, it maps page points to pixels. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // renderMode is never read, and the bitmap's config, the clip's bounds and the transform's
        // affinity are not checked. The device's renderer throws IllegalArgumentException for an
        // unsupported mode or pixel format, a clip outside the bitmap or a non-affine transform.
        if (renderer.currentPage == null) throw new IllegalStateException("Already closed");
        Canvas canvas = new Canvas(destination);
        if (destClip != null) canvas.clipRect(destClip);
        // pdfbox-android fills the page with this paint first; the device's renderer paints no
        // background, so what the bitmap holds (e.g. the caller's white) shows where the page has
        // no content
        Paint background = new Paint();
        background.setColor(Color.TRANSPARENT);
        float sx = 1f, sy = 1f;
        if (transform != null) {
            canvas.concat(transform);
        } else {
            // Given a clip and no transform, the device's renderer stretches the page into the
            // clip; here the page is scaled to the whole bitmap and the clip only cuts it.
            sx = destination.getWidth() * 1f / width;
            sy = destination.getHeight() * 1f / height;
        }
        new PDFRenderer(renderer.document) {
            @Override
            protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                return new MaskedImageDrawer(parameters);
            }
        }.renderPageToGraphics(index, background, canvas, sx, sy);
    }

    /**
     * pdfbox-android applies an image's soft mask (SMask) to a bitmap that stays flagged opaque, so
     * the canvas would paint the masked-out parts over the page; the device's renderer lets the
     * page show through them. The flag is set on the image's cached bitmap, which the drawing uses.
     */
    private static class MaskedImageDrawer extends PageDrawer {
        MaskedImageDrawer(PageDrawerParameters parameters) throws IOException {
            super(parameters);
        }

        /**
         * The background's paint draws the page's content too, and images take its alpha: once
         * the background is drawn it is made opaque, or an image drawn before any colour is set
         * (e.g. a stamp on a blank page) would not show.
         */
        @Override
        public void drawPage(Paint paint, Canvas canvas, PDRectangle pageSize) throws IOException {
            paint.setColor(Color.BLACK);
            super.drawPage(paint, canvas, pageSize);
        }

        @Override
        public void drawImage(PDImage pdImage) throws IOException {
            if (pdImage instanceof PDImageXObject && ((PDImageXObject) pdImage).getSoftMask() != null) {
                Bitmap image = pdImage.getImage();
                if (!image.hasAlpha()) {
                    // its colours are stored unpremultiplied: written again once it has alpha,
                    // they are premultiplied as the canvas takes them
                    int w = image.getWidth(), h = image.getHeight();
                    int[] pixels = new int[w * h];
                    image.getPixels(pixels, 0, w, 0, 0, w, h);
                    image.setHasAlpha(true);
                    image.setPixels(pixels, 0, w, 0, 0, w, h);
                }
            }
            super.drawImage(pdImage);
        }
    }

    @Implementation
    protected void close() {
        if (renderer.currentPage == null) throw new IllegalStateException("Already closed");
        renderer.currentPage = null;
    }
}
