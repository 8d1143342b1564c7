package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of an audio or video page.
 */
public interface MediaPagePresenter {

    public void initialize(BinderPage page);

    public void onViewCreate(MediaPageView view);

    /**
     * Downloads the media of the page if needed and plays it.
     */
    public void playOnline();

    /**
     * Video status reported for the page in a meeting; status 0 means hidden.
     */
    public void onVideoStatusUpdate(BinderPage page, int status, long position);
}
