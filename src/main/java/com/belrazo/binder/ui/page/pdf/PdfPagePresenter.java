package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of a PDF page: it downloads the page's vector file and hands its path to the view.
 */
public interface PdfPagePresenter {

    public void initialize(BinderPage page);

    public void cleanup();

    public void onViewCreate(PdfPageView view);

    public void onViewDestroy();
}
