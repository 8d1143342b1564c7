package com.belrazo.binder.model;

import com.belrazo.isdk.protocol.JsonResponse;

/**
 * Registered under a request id (FileImportInteractor.putDeferredRequest) to receive the final
 * response of an upload whose sending was held back, e.g. until custom chat content was ready.
 */
public interface DeferredFileUploading {
    void defer(JsonResponse response);
}
