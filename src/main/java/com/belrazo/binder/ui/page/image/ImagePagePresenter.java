package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

/**
 * Presenter of an image page. It is also the model callback of the page's annotation view, so
 * element edits made in the view reach the model through it.
 */
public interface ImagePagePresenter extends ModelCallback {

    /**
     * Must run before onViewCreate and the download methods.
     */
    public void initialize(BinderPage page);

    public void cleanup();

    public void setContext(Context context);

    public void onViewCreate(ImagePageView view);

    /**
     * Shows the page background, downloading it first when needed.
     */
    public void downloadBackgroundPath();

    /**
     * Downloads and shows the original image of the page.
     */
    public void downloadOriginalPath(boolean isShowProgress);

    public void onViewDestroy();
}
