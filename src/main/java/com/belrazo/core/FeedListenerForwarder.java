/*
 * Passes live feed changes from one binder's feeds interactor to every listener registered on the
 * owning GeneralSubscriptionManager, reaching the manager through the BinderLoadCallback that
 * created it. Created, updated and deleted lists are passed on as received, without the
 * general-card filter that fetched feeds go through.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;

import java.util.List;

class FeedListenerForwarder implements BinderFeedsInteractor.OnBinderFeedCallback {
    final BinderLoadCallback loadCallback;

    FeedListenerForwarder(BinderLoadCallback binderLoadCallback) {
        this.loadCallback = binderLoadCallback;
    }

    @Override
    public void onBinderFeedsCreated(List<BinderFeed> feeds) {
        // The listener set is read at each event, so listeners added after the load still get
        // events, and none are called after cleanup clears the set.
        for (GeneralSubscriptionManager.OnSubscriptionListener listener : loadCallback.manager.subscriptionListeners) {
            listener.onSubscriptionFeedsCreated(feeds);
        }
    }

    @Override
    public void onBinderFeedsUpdated(List<BinderFeed> feeds) {
        for (GeneralSubscriptionManager.OnSubscriptionListener listener : loadCallback.manager.subscriptionListeners) {
            listener.onSubscriptionFeedsUpdated(feeds);
        }
    }

    @Override
    public void onBinderFeedsDeleted(List<BinderFeed> feeds) {
        for (GeneralSubscriptionManager.OnSubscriptionListener listener : loadCallback.manager.subscriptionListeners) {
            listener.onSubscriptionFeedsDeleted(feeds);
        }
    }
}
