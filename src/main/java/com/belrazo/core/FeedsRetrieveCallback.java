/*
 * Finishes the first feed fetch after a binder load. The retrieved feeds are narrowed to general
 * cards by the manager's filterGeneralFeeds and handed to the caller's callback, errors are passed
 * through unchanged, and with no callback the results are dropped.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.Collection;

class FeedsRetrieveCallback implements Interactor.Callback<Collection<BinderFeed>> {
    final BinderLoadCallback loadCallback;

    FeedsRetrieveCallback(BinderLoadCallback binderLoadCallback) {
        this.loadCallback = binderLoadCallback;
    }

    @Override
    public void onCompleted(Collection<BinderFeed> feedsCollection) {
        if (loadCallback.callback != null) {
            loadCallback.callback.onCompleted(loadCallback.manager.filterGeneralFeeds(feedsCollection));
        }
    }

    @Override
    public void onError(int errCode, String errMessage) {
        if (loadCallback.callback != null) {
            loadCallback.callback.onError(errCode, errMessage);
        }
    }
}
