/*
 * Keeps the list of pins under one parent object and sends requests to pin or unpin items.
 * Retrieve and subscribe responses become PinObject entries made from the inherited parent id and
 * each entry's "id". Subscribe updates also edit the shared mObjects collection and sort each
 * entry into created, updated or deleted. updatePinStatus sends its request through the SDK and
 * does not touch that list.
 */
package com.belrazo.core;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.entity.PinObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

/**
 * Keeps the pins of the specified parent object and updates their pin status.
 */
public class PinManager extends ObjectList<PinObject> {
    private final static String LOG_TAG = "PinManager";
    /**
     * Item type names; updatePinStatus sends whatever objectType it gets as the "base_object_type"
     * data item.
     */
    public static final String MX_ITEM_TYPE_COMMENT = "comment";
    public static final String MX_ITEM_TYPE_FILE = "file";
    public static final String MX_ITEM_TYPE_TODO= "todo";
    public static final String MX_ITEM_TYPE_SIGNATURE= "signature";
    public static final String MX_ITEM_TYPE_TRANSACTION= "transaction";

    private MxBinderSdk sdk;
    private String objectId;

    public PinManager(@NonNull MxBinderSdk sdk, String parentId) {
        super(sdk, parentId, "pins");
        this.sdk = sdk;
        objectId = parentId;
    }

    @Override
    protected Collection<PinObject> parseRetrieveResponse(@NonNull Collection<JsonResponseData> datas) {
        // One PinObject per response entry, built from its "id" alone; this method itself does not
        // add them to mObjects.
        Collection<PinObject> pins = new ArrayList<>();
        for (JsonResponseData data : datas) {
            final String objectId = data.stringValueWithKey("id");
            PinObject bindObject = new PinObject(mObjectId, objectId);
            pins.add(bindObject);
        }
        return pins;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas,
                                          @NonNull Collection<PinObject> createdObjects,
                                          @NonNull Collection<PinObject> updatedObjects,
                                          @NonNull Collection<PinObject> deletedObjects) {
        for (JsonResponseData data : datas) {
            final String objectId = data.stringValueWithKey("id");
            PinObject pinObject = new PinObject(mObjectId, objectId);
            String operation = data.stringValueWithKey("operation");
            // ADD and UPDATE are handled alike: whether mObjects already holds an equal PinObject
            // decides if the entry is reported as updated or is added and reported as created. Any
            // other operation value, including a missing one, is ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (mObjects.contains(pinObject)) {
                    updatedObjects.add(pinObject);
                } else {
                    mObjects.add(pinObject);
                    createdObjects.add(pinObject);
                }
            } else if ("DELETE".equals(operation)) {
                // Removal goes through the iterator so the list can change during the loop; every
                // equal element is removed and reported, and an unknown id yields nothing.
                Iterator<PinObject> it = mObjects.iterator();
                while (it.hasNext()) {
                    PinObject obj = it.next();
                    if (pinObject.equals(obj)) {
                        it.remove();
                        deletedObjects.add(obj);
                    }
                }
            }
        }
    }

    /**
     * Update pin status of an object
     *
     * @param isPin {@code true} to pin the object; otherwise, unpin it.
     */
    public void updatePinStatus(String objectType, String objectId, boolean isPin, final Interactor.Callback<Void> callback) {
        Log.d(LOG_TAG, "updatePinStatus: isPin={}", isPin);
        // The boolean picks the request type, and a random UUID gives each request its own id.
        JsonRequest request = new JsonRequest(isPin ? "CREATE_PIN" : "DELETE_PIN");
        request.setRequestId(UUID.randomUUID().toString());
        // The request targets the parent id; the item being pinned is named by the two data items.
        request.setObjectId(this.objectId);
        request.addDataItem("base_object_type", objectType);
        request.addDataItem("base_object", objectId);

        Log.d(LOG_TAG, "updatePinStatus(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }
}
