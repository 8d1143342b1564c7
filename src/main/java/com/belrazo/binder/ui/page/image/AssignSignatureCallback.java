/*
 * Second step of the stage-4 signature chain that CreateSignatureCallback starts. Once the new
 * signature element is assigned to the signee, it signs that element offline and hands the outcome
 * to SelfSignCallback. The fields carry what that later step needs, while the presenter, svg tag,
 * temporary id and caller callback are reached through createCallback.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

/**
 * Assign this element to signee, then sign it offline
 */
class AssignSignatureCallback implements Interactor.Callback<Void> {
    final CreateSignatureCallback createCallback;
    final BinderSignatureElement signatureElement;
    final String firstName;
    /**
     * firstName and firstPath are null when the caller gave no names or paths; the element is then
     * signed without a resource, and SelfSignCallback skips loading one.
     */
    final String firstPath;
    final BinderPageElement pageElement;
    final String elementId;

    AssignSignatureCallback(CreateSignatureCallback createCallback, BinderSignatureElement signatureElement, String firstName, String firstPath, BinderPageElement pageElement, String elementId) {
        this.createCallback = createCallback;
        this.signatureElement = signatureElement;
        this.firstName = firstName;
        this.firstPath = firstPath;
        this.pageElement = pageElement;
        this.elementId = elementId;
    }

    @Override
    public void onCompleted(Void response) {
        Log.i(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
        createCallback.presenter.interactor.signElementOffline(signatureElement, createCallback.svgTag, firstName, firstPath, new SelfSignCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        createCallback.presenter.handleError(errorCode, errorMessage, createCallback.callback);
    }
}
