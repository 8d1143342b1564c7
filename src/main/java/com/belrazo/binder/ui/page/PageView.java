package com.belrazo.binder.ui.page;

/**
 * Base view contract shared by the page presenters: a progress indicator and a background image.
 */
public interface PageView {

    public void showProgress();

    public void hideProgress();

    /**
     * Shows {@code curr} out of {@code max}.
     */
    public void setProgress(int curr, int max);

    /**
     * Shows the local file at {@code path} as the page background.
     */
    public void showBackground(String path);
}
