package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.ui.page.PageView;

/**
 * View contract of a PDF page.
 */
public interface PdfPageView extends PageView {

    /**
     * Opens the PDF at {@code path} and shows its first page rotated by {@code rotation} degrees.
     */
    public void showBackground(String path, int rotation);
}
