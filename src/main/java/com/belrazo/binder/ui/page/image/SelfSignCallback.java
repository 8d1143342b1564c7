/*
 * Last step of the stage-4 signature chain. After the offline signing succeeds, it maps the view's
 * temporary id to the new element's id, asks the view to load the element's resource when both a
 * name and a path were given, and then completes the caller's callback. Everything is reached
 * through the AssignSignatureCallback that created it.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

/**
 * Handles the result of signing an element offline after it was assigned to the signee.
 */
class SelfSignCallback implements Interactor.Callback<Void> {
    final AssignSignatureCallback assignCallback;

    SelfSignCallback(AssignSignatureCallback assignCallback) {
        this.assignCallback = assignCallback;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ImagePagePresenterImpl.TAG, "signElementOffline_self_sign - onCompleted() called with: response = {}", response);
        if (assignCallback.createCallback.presenter.view != null)
            assignCallback.createCallback.presenter.view.idMap(assignCallback.createCallback.id, assignCallback.pageElement.getId());
        // Without a first name and path, the element was signed with no resource, so there is
        // nothing to load.
        if (assignCallback.createCallback.presenter.view != null && assignCallback.firstName != null && assignCallback.firstPath != null) {
            assignCallback.createCallback.presenter.view.loadResourceForElement(assignCallback.elementId);
        }
        if (assignCallback.createCallback.callback != null) {
            assignCallback.createCallback.callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ImagePagePresenterImpl.TAG, "signElementOffline_Sign_Now - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        assignCallback.createCallback.presenter.handleError(errorCode, errorMessage, assignCallback.createCallback.callback);
    }
}
