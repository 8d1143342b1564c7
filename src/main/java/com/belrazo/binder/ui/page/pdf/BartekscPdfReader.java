/*
 * Opens a PDF file with PdfiumCore and renders one page at a time into a white ARGB_8888 bitmap
 * scaled to fit a requested box. open must succeed before getBitmap, and close recycles the last
 * rendered bitmap and closes the document.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class BartekscPdfReader implements PdfReader {
    private static final String TAG = "BartekscPdfReader";
    private final PdfiumCore pdfiumCore;
    private PdfDocument pdfDocument;
    /**
     * Last bitmap returned by getBitmap; each call replaces the reference, and close recycles only
     * the one held at that moment.
     */
    private Bitmap bitmap;

    public BartekscPdfReader(Context context) {
        this.pdfiumCore = new PdfiumCore(context);
    }

    @Override
    public int open(String path, String password) {
        Log.i(TAG, "open(), path={}", path);
        File file = new File(path);
        ParcelFileDescriptor fileDescriptor = null;

        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfDocument = pdfiumCore.newDocument(fileDescriptor, password);
        } catch (IOException e) {
            Log.w(TAG, "", e);
            // The descriptor stays open on success; it is only released when opening fails
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e1) {
                    Log.w(TAG, "", e1);
                }
            }
            return -1;
        }
        return 0;
    }

    @Override
    public Bitmap getBitmap(int pageIndex, int width, int height) {
        Log.i(TAG, "getBitmap(), pdfDocument={}", pdfDocument);
        pdfiumCore.openPage(pdfDocument, pageIndex);
        float fWidth = pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex);
        float fHeight = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);
        float scaleW = width / fWidth;
        float scaleH = height / fHeight;
        // The smaller factor keeps the whole page inside the box with its aspect ratio: a
        // 600x800-point page in a 900x900 box gives factors 1.5 and 1.125, so the bitmap is
        // 675x900.
        float scale = scaleW > scaleH ? scaleH : scaleW;
        width = (int) (scale * fWidth);
        height = (int) (scale * fHeight);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The page is drawn over a white fill, so areas the page leaves transparent show as white.
        bitmap.eraseColor(Color.WHITE);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0, width, height, true);
        return bitmap;
    }

    @Override
    public void close() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        pdfiumCore.closeDocument(pdfDocument);
    }
}
