/*
 * Continues the signing flow once a signature element has been created, choosing each step by the
 * sign stage held in AnnotationDataMgr. On success it lets the view map the client-side id to the
 * server id. In stage 1 it then assigns the element to the chosen signee and uploads the first
 * resource. In stage 4 it checks the network and hands assignment to AssignSignatureCallback. The
 * caller's callback travels down every branch, and failures go through the presenter's
 * handleError.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Create this element and assign it to signee
 */
class CreateSignatureCallback implements Interactor.Callback<BinderPageElement> {
    /**
     * The presenter supplies view, interactor and handleError; id is the element id the view used
     * before the server returned one.
     */
    final ImagePagePresenterImpl presenter;
    final String id;
    final BinderSignee assignee;
    /**
     * names and paths are raw lists read by index, so entry 0 of each belongs together; only that
     * first pair is used here.
     */
    final List names;
    final String svgTag;
    final List paths;
    /**
     * The caller's callback, finished by the upload, by AssignSignatureCallback or by handleError;
     * it may be null.
     */
    final Interactor.Callback callback;

    CreateSignatureCallback(ImagePagePresenterImpl presenter, String id, BinderSignee assignee, List names, String svgTag, List paths, Interactor.Callback callback) {
        this.presenter = presenter;
        this.id = id;
        this.assignee = assignee;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onCompleted(BinderPageElement response) {
        Log.i(ImagePagePresenterImpl.TAG, "createSignatureElement() - onCompleted called with: response = {}", response);
        // && binds tighter than ||, so the id is mapped unless the stage is 4 and the type is 60,
        // 70 or 120: stage 1 with type 60 maps, stage 4 with type 60 does not, stage 4 with any
        // other type does.
        if ((AnnotationDataMgr.getInstance().getSignStage() != 4 ||
                response.getType() != 60 && response.getType() != 70 && response.getType() != 120) && presenter.view != null) {
            presenter.view.idMap(this.id, response.getId());
        }
        final BinderPageElement pageElement = response;
        String elementId = response.getId();
        final BinderSignatureElement signatureElement = response.toSignatureElement();
        // Stage 1 goes on only for an element with no recorded signee; in stages other than 1 or
        // 4, or when a signee already exists, nothing further happens and callback is not called.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1 && AnnotationDataMgr.getInstance().getSignee(elementId) == null) {
            AnnotationDataMgr.getInstance().setHasChanged(true);
            if (assignee != null && !TextUtils.isEmpty(assignee.getId())) {
                // Assignment must finish before the upload, so the upload is started from its
                // completion handler.
                presenter.interactor.assignSignatureElementTo(response, assignee, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (presenter.view != null)
                            presenter.view.checkSigneeHasElement(pageElement);
                        Log.i(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", pageElement);
                        if (names != null && !names.isEmpty()) {
                            // Only the first name and path are uploaded, and the upload call
                            // finishes the caller's callback itself.
                            presenter.interactor.uploadSignatureElementResource(signatureElement, svgTag, (String) names.get(0), (String) paths.get(0), false, callback);
                        } else if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(ImagePagePresenterImpl.TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        presenter.handleError(errorCode, errorMessage, callback);
                    }
                });
            } else {
                // Without an assignee id the flow stops here with only a log entry; callback is
                // not called.
                Log.e(ImagePagePresenterImpl.TAG, "Assignee should not be null");
            }
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            if (presenter.view != null && !presenter.view.isNetworkAvailable()) {
                // Code 3000 is the one handleError shows as a network error.
                presenter.handleError(3000, null, callback);
                return;
            }
            // Null or empty lists give a null name and path instead of failing on get(0).
            final String firstName = (names != null && !names.isEmpty()) ? (String) names.get(0) : null;
            final String firstPath = (paths != null && !paths.isEmpty()) ? (String) paths.get(0) : null;
            final BinderSignatureElement signatureElement1 = response.toSignatureElement();
            // The local-signed flag is looked up by the client-side id, not the server id.
            signatureElement1.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(id));
            presenter.interactor.assignSignatureElementTo(signatureElement1, assignee, new AssignSignatureCallback(this, signatureElement1, firstName, firstPath, pageElement, elementId));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ImagePagePresenterImpl.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
        presenter.handleError(errorCode, errorMessage, callback);
    }
}
