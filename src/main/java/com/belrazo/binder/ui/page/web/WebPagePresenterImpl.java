/*
 * Presents a single binder page to a WebPageView. initialize must run first: it stores the page
 * and subscribes an interactor with this object as its callback. onViewCreate stores the view and
 * renders the page, and each page vector update renders it again. Rendering chooses the URL path,
 * the web or email path, or a download of the vector file followed by local display. onViewDestroy
 * drops the interactor and the view, and every later callback checks the view for null.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;

public class WebPagePresenterImpl implements WebPagePresenter, PageProfileInteractor.OnBinderPageCallback {

    private WebPageView view;

    private PageProfileInteractor interactor;

    private BinderPage page;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        // Each call creates and subscribes a new interactor and replaces the stored one.
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        this.interactor = interactor;
        interactor.init(this.page, this);
        this.interactor.subscribe();
    }

    @Override
    public void onViewCreate(WebPageView view) {
        this.view = view;
        refreshContent();
    }

    @Override
    public void onViewDestroy() {
        // The interactor is cleaned up only once; a second call finds it null and only clears the
        // view.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        view = null;
    }

    @Override
    public void onPageVectorUpdated() {
        refreshContent();
    }

    private void refreshContent() {
        // Before initialize, or for any page type other than the web and URL types, nothing is
        // shown.
        if (page != null) {
            switch (page.getType()) {
                case Constants.BinderPageType.PAGE_TYPE_WEB:
                    final BinderResource originalResource = page.getOriginalResource();
                    if (originalResource != null) {
                        final String contentType = originalResource.getContentType();
                        // The content type is compared without regard to case, so "MESSAGE/RFC822"
                        // also counts as email.
                        boolean isEmail = "message/rfc822".equalsIgnoreCase(contentType);
                        if (view != null) {
                            view.showWebEmail(page.getVectorUrl(), isEmail);
                        }
                    } else {
                        // Without an original resource, the vector file is downloaded first, with
                        // progress shown on the view, and the downloaded file is then shown as a
                        // local document.
                        if (view != null) {
                            view.showProgress();
                        }
                        page.downloadVectorPath(new EntityBase.OnDownloadListener() {
                            @Override
                            public void onProgressUpdate(String jobId, long totalSize, long downloadedSize) {
                                if (view != null) {
                                    view.setProgress((int) totalSize, (int) downloadedSize);
                                }
                            }

                            @Override
                            public void onComplete(String jobId, String filePath) {
                                if (view != null) {
                                    view.hideProgress();
                                    view.showWebDoc(filePath);
                                }
                            }

                            @Override
                            public void onError(String jobId, int errCode, String errMsg) {
                                if (view != null) {
                                    // A failed download only hides the progress, leaving the view
                                    // without content.
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                    break;
                case Constants.BinderPageType.PAGE_TYPE_URL:
                    if (view != null) {
                        // URL pages go through the URL path, with the page's URL as the content.
                        view.showWebContent(page.getUrl(), true);
                    }
                    break;
            }
        }
    }
}
