/*
 * Marks a user binder as an organization public binder, reusing its object and item ids. Ownership
 * comes from the "is_board_owner" property, and the binder's object id is reported as the org id.
 * Marking as read sends an update request scoped to the current user and reports success or the
 * server's error through an optional callback.
 */
package com.belrazo.binder.model.entity;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

public class OrgPublicBinder extends UserBinder {
    public OrgPublicBinder(String objectId, String id) {
        super(objectId, id);
    }

    public static OrgPublicBinder fromUserBinder(@NonNull UserBinder userBinder) {
        // Copies only the object id and item id; no other state of the source binder is carried
        // over.
        return new OrgPublicBinder(userBinder.getObjectId(), userBinder.getId());
    }

    @Override
    public boolean isOrgPublicBinder() {
        return true;
    }

    @Override
    public boolean isOwner() {
        return super.getPropertyBoolValue("is_board_owner");
    }

    @Override
    public void markAsRead(Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the current user's object, with this binder's id as the item
        // to update.
        request.setObjectId(mBinderSdk.getUserId());
        request.setItemId(getId());
        request.addDataItem("accessed_time", 0L);
        mBinderSdk.sendRequest(request, (response, moreRequestId) -> {
            // The callback may be null, in which case the response is ignored; on failure it gets
            // the server's error code and description.
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    public String getOrgId() {
        // The binder's object id is returned as the org id.
        return mObjectId;
    }
}
