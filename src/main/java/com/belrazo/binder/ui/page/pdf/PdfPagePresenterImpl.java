/*
 * Loads a PDF page for a PdfPageView: initialize stores the page and subscribes a
 * PageProfileInteractor that reports changes through onPageUpdated, and onViewCreate downloads the
 * page's vector file, forwarding progress and passing the local path and rotation to the view.
 * onViewDestroy clears the view reference, and every callback checks it first, so late download
 * results are ignored once the view is gone.
 */
package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

public class PdfPagePresenterImpl implements PdfPagePresenter, PageProfileInteractor.OnBinderPageCallback {
    private PdfPageView view;
    private BinderPage page;
    private PageProfileInteractor interactor;

    /**
     * Local path from the last completed download, reused by onPageUpdated to show the page again.
     */
    private String downloadedPath;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        // A null page is replaced by an empty BinderPage for this.page, while the interactor
        // receives the argument as passed.
        if (page == null) {
            this.page = new BinderPage();
        }
        this.interactor = new PageProfileInteractorImpl();
        this.interactor.init(page,this);
        this.interactor.subscribe();
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void onViewCreate(PdfPageView view) {
        this.view = view;

        view.showProgress();
        if (page != null) {
            page.downloadVectorPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String id, String path) {
                    downloadedPath = path;
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                        // Rotation is reduced modulo 360 before the cast, so 450 becomes 90.
                        PdfPagePresenterImpl.this.view.showBackground(path, (int) (page.getRotation() % 360));
                    }
                }

                @Override
                public void onError(String id, int errCode, String errMsg) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(String id, long current, long total) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.setProgress((int) current, (int) total);
                    }
                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void onPageUpdated() {
        // Before the download completes, downloadedPath is still null, which
        // PdfPageContainer.showBackground treats as an empty path.
        if (view != null && this.page.getType() != 0) {
            if(AnnotationDataMgr.getInstance().getSignStage() == 0){
                view.showBackground(this.downloadedPath, (int) (page.getRotation() % 360));
            }
        }
    }
}
