/*
 * Represents an element on a page, reading its values from EntityBase properties and querying the
 * SDK for resource data through JSON requests. hasResource and fetchResourcePath both send a
 * request that carries this element's item and object ids plus a resource name: the first records
 * the reply in a field and returns that field, while the second hands the path to a callback.
 * getCreator keeps a cached UserObject that is rebuilt whenever the creator id changes.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.Objects;
import java.util.UUID;

public class BinderPageElement extends EntityBase {
    /**
     * Written by the hasResource response callback, which is how the lambda reports its result
     * back to the method.
     */
    private boolean resourceExists;
    private UserObject creatorCache;

    public int getType() {
        // svg_tag_type is read as a long and narrowed to int.
        return (int) super.getPropertyLongValue("svg_tag_type");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public String getSvgTag() {
        return super.getProperty("svg_tag");
    }

    public boolean hasResource(String resourceName) {
        // Resetting first means an empty name, or a reply that is not a success or carries no
        // data, yields false; otherwise the method returns the value the callback stored from the
        // "result" key.
        resourceExists = false;
        if (!TextUtils.isEmpty(resourceName)) {
            JsonRequest request = new JsonRequest("HAS_RESOURCE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setItemId(mId);
            request.setObjectId(mObjectId);

            request.addDataItem("resource_name", resourceName);
            mBinderSdk.sendRequest(request, (response, progress) -> {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData respData = response.getDatas();
                    if (null != respData) {
                        resourceExists = respData.boolValueWithKey("result");
                    }
                }
            });
        }
        return resourceExists;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public void fetchResourcePath(String resourceName, Interactor.Callback<String> callback) {
        // A null or empty name returns at once, and the callback is never called.
        if (TextUtils.isEmpty(resourceName)) {
            return;
        }

        JsonRequest request = new JsonRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);

        request.addDataItem("resource_name", resourceName);
        mBinderSdk.sendRequest(request, (response, progress) -> {
            // With no callback, the response is dropped.
            if (callback == null) {
                return;
            }
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                // A successful reply that lacks "properties" or "resource_path" still completes,
                // with a null path.
                String resourcePath = null;
                JsonResponseData respData = response.getDatas();
                if (null != respData) {
                    JsonResponseData properties = respData.dataWithKey("properties");
                    if (properties != null) {
                        resourcePath = properties.stringValueWithKey("resource_path");
                    }
                }
                callback.onCompleted(resourcePath);
            } else {
                // On failure, the response's error code and description are passed to onError.
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Copies only the id and object id; no other properties are carried over.
     */
    public BinderSignatureElement toSignatureElement() {
        BinderSignatureElement element = new BinderSignatureElement();
        element.setId(getId());
        element.setObjectId(getObjectId());
        return element;
    }

    /**
     * Null for an empty creator id; a new UserObject is built only when the id differs from the
     * cached one.
     */
    public UserObject getCreator() {
        String creator = super.getProperty("creator");
        if (!TextUtils.isEmpty(creator)) {
            if (creatorCache == null || !Objects.equals(creatorCache.getId(), creator)) {
                creatorCache = new UserObject(mObjectId, creator);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    public String getPageId() {
        // The page id comes from the element_current_signature_page property.
        return getProperty("element_current_signature_page");
    }

    public boolean isReadOnly() {
        return getPropertyBoolValue("readonly");
    }

    public boolean hasDraftValue() {
        return super.getPropertyBoolValue("has_draft_value");
    }

    public String getDraftValue() {
        return super.getProperty("draft_value");
    }
}
