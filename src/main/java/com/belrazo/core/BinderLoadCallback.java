/*
 * Handles the outcome of loading one binder for GeneralSubscriptionManager. On success it creates
 * a feeds interactor, sends live feed changes to the manager's listeners through
 * FeedListenerForwarder, fetches the feeds through FeedsRetrieveCallback and stores the interactor
 * under the binder id. On failure it drops the stored loader and reports the error.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Interactor;

class BinderLoadCallback implements BinderInteractor.OnBinderCallback {
    final GeneralSubscriptionManager manager;
    final BinderObject object;
    final Interactor.Callback callback;
    final String objectId;

    BinderLoadCallback(GeneralSubscriptionManager manager, BinderObject object, Interactor.Callback callback, String objectId) {
        this.manager = manager;
        this.object = object;
        this.callback = callback;
        this.objectId = objectId;
    }

    @Override
    public void onBinderLoadSuccess(boolean isNewlyCreated) {
        BinderFeedsInteractor feedsLoader = new BinderFeedsInteractorImpl();
        feedsLoader.init(object, new FeedListenerForwarder(this));
        feedsLoader.subscribeAllFeeds(null);
        feedsLoader.retrieveFeeds(0L, Integer.MAX_VALUE, null, new FeedsRetrieveCallback(this));
        // Once stored, later fetchFeeds calls for this id reuse the interactor instead of loading
        // the binder again.
        manager.feedsInteractors.put(objectId, feedsLoader);
    }

    @Override
    public void onBinderLoadFailed(int errCode, String errMessage) {
        // Without this removal, loadBinderFeeds would find the old loader and never start a new
        // load for this id.
        manager.binderInteractors.remove(objectId);
        if (callback != null) {
            callback.onError(errCode, errMessage);
        }
    }
}
