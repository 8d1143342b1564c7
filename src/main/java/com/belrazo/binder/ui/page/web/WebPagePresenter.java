/*
 * Declares how a web page presenter receives its BinderPage, gets its WebPageView, and learns that
 * view is destroyed.
 */
package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.entity.BinderPage;

/**
 * Presenter of a web page.
 */
public interface WebPagePresenter {

    public void initialize(BinderPage page);

    public void onViewCreate(WebPageView view);

    public void onViewDestroy();
}
