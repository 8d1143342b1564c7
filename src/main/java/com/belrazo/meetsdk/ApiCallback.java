package com.belrazo.meetsdk;

/**
 * Result of an asynchronous session API call. Exactly one of the two methods is called.
 */
public interface ApiCallback<T> {
    void onCompleted(T result);

    void onFailed(SessionError error);
}
