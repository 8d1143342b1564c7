package com.belrazo.binder.model.interactor;

/**
 * Base of the interactors. It declares no methods; it only holds the callback types they share.
 */
public interface Interactor {

    /**
     * Result of an asynchronous request: exactly one of the two methods is called.
     */
    interface Callback<T> {

        void onCompleted(T response);

        void onError(int errorCode, String message);
    }

    /**
     * A Callback that is also told when a file descriptor for the request has been handed over.
     */
    interface Callback2<T> extends Callback<T> {

        void onFileDescriptorCompleted(String requestId);
    }

    /**
     * Result that is only ever delivered on success.
     */
    interface OnSuccess<T> {

        void onSuccess(T response);
    }
}
