// Stand-in for the native pdfium binding (PdfiumCore): the few calls the SDK makes are handed on
// to Apache PDFBox. The document is read from the descriptor, page sizes are given in points and
// pages are rendered into a java.awt image whose pixels are copied into the android Bitmap.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {

    private static final Object lock = new Object();

    public PdfiumCore(Context ctx) {
    }

    /**
     * Reads the whole file behind {@code fd} and opens it. The descriptor stays open until
     * closeDocument. A wrong or missing password throws an IOException.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] bytes = readAll(fd);
        synchronized (lock) {
            PDDocument document = Loader.loadPDF(bytes, password == null ? "" : password);
            return new PdfDocument(document, fd);
        }
    }

    /**
     * Checks that the page exists and returns its index as the page handle.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (lock) {
            page(doc, pageIndex);
            return pageIndex;
        }
    }

    /**
     * Width of the page in points (1/72 inch) as shown, i.e. after its rotation.
     */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        synchronized (lock) {
            return (int) widthPoint(page(doc, index));
        }
    }

    /**
     * Height of the page in points (1/72 inch) as shown, i.e. after its rotation.
     */
    public int getPageHeightPoint(PdfDocument doc, int index) {
        synchronized (lock) {
            return (int) heightPoint(page(doc, index));
        }
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top-left corner at (startX, startY)
     * of the bitmap. The page area is filled white first, as the native binding does; pixels
     * outside it are left as they were.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        synchronized (lock) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // The renderer clears the page area with the background colour before drawing.
                graphics.setBackground(Color.WHITE);
                graphics.translate(startX, startY);
                PDPage page = page(doc, pageIndex);
                float scaleX = drawSizeX / widthPoint(page);
                float scaleY = drawSizeY / heightPoint(page);
                doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
                doc.renderer.renderPageToGraphics(pageIndex, graphics, scaleX, scaleY);
            } catch (IOException e) {
                throw new IllegalStateException("cannot render page " + pageIndex, e);
            } finally {
                graphics.dispose();
            }
            image.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Closes the document and the descriptor it was read from.
     */
    public void closeDocument(PdfDocument doc) {
        if (doc == null) {
            return;
        }
        synchronized (lock) {
            try {
                doc.document.close();
            } catch (IOException ignored) {
            }
            if (doc.parcelFileDescriptor != null) {
                try {
                    doc.parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static PDPage page(PdfDocument doc, int index) {
        if (index < 0 || index >= doc.document.getNumberOfPages()) {
            throw new IndexOutOfBoundsException("page " + index + " of " + doc.document.getNumberOfPages());
        }
        return doc.document.getPage(index);
    }

    private static float widthPoint(PDPage page) {
        PDRectangle box = page.getCropBox();
        return isQuarterTurned(page) ? box.getHeight() : box.getWidth();
    }

    private static float heightPoint(PDPage page) {
        PDRectangle box = page.getCropBox();
        return isQuarterTurned(page) ? box.getWidth() : box.getHeight();
    }

    private static boolean isQuarterTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    /**
     * The stream is not closed: closing it would close the descriptor, which the document keeps.
     */
    private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
