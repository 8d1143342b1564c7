/*
 * The error passed to ApiCallback.onFailed: a numeric code and its message.
 */
package com.belrazo.meetsdk;

public interface SessionError {
    int getErrorCode();

    String getErrorMessage();
}
