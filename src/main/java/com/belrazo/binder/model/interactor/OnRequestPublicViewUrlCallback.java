package com.belrazo.binder.model.interactor;

/**
 * Result of a public view url request.
 */
public interface OnRequestPublicViewUrlCallback {

    /**
     * @param url         public view url
     * @param pictureUrl  url of the picture, may be null
     * @param downloadUrl url to download the content, may be null
     */
    void onRequestPublicViewUrlSuccess(String url, String pictureUrl, String downloadUrl);

    void onRequestPublicViewUrlFailed(int errorCode, String message);
}
