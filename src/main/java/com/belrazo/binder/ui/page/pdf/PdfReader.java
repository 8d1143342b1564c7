package com.belrazo.binder.ui.page.pdf;

import android.graphics.Bitmap;

/**
 * Opens one PDF document and renders its pages into bitmaps.
 */
public interface PdfReader {

    /**
     * Opens the document at {@code path}; {@code password} may be null.
     *
     * @return 0 on success, a negative value on failure
     */
    public int open(String path, String password);

    /**
     * Renders the page at {@code pageIndex} fitted inside {@code width} x {@code height}.
     */
    public Bitmap getBitmap(int pageIndex, int width, int height);

    /**
     * Closes the document and releases the last rendered bitmap.
     */
    public void close();
}
