package com.belrazo.binder.ui.annotation.model;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.UUID;

/**
 * Page element as seen by the svg elements: the entity plus a synchronous lookup of the local
 * path of one of its resources.
 */
public class BinderPageElement extends com.belrazo.binder.model.entity.BinderPageElement {

    /**
     * Sends GET_RESOURCE_PATH and reads the path from the immediate result. Returns null for an
     * empty name, without an sdk, or when the result is not an immediate success.
     */
    public String getResourcePath(String resourceName) {
        if (TextUtils.isEmpty(resourceName) || mBinderSdk == null) {
            return null;
        }

        JsonRequest request = new JsonRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("resource_name", resourceName);

        JsonResponse response = mBinderSdk.sendRequest(request, null);
        if (response == null || response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
            return null;
        }
        JsonResponseData respData = response.getDatas();
        if (respData == null) {
            return null;
        }
        JsonResponseData properties = respData.dataWithKey("properties");
        return properties != null ? properties.stringValueWithKey("resource_path") : null;
    }
}
