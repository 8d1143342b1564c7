/*
 * Caches the current user's contacts in two maps, one keyed by item id and one by the contact's
 * user id, and keeps them in step. A full RETRIEVE_LIST result for "contacts" rebuilds both maps.
 * ADD, UPDATE and DELETE entries change them one at a time and are sorted into created, updated
 * and deleted lists. getContact reads the user-id map, while getCachedObjects copies the item-id
 * map.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class UserContactRepository extends MXObjectRepository2<UserContact> {

    /**
     * The two maps are meant to hold the same contacts, and every write below touches both of
     * them.
     */
    private final HashMap<String, UserContact> contactsByUserId = new HashMap<>();
    private final HashMap<String, UserContact> contactsById = new HashMap<>();

    UserContactRepository(@NonNull MxBinderSdk sdk) {
        super(sdk);

        this.TAG = UserContactRepository.class.getSimpleName();

        // Subscribes at construction, so getContact returns null until a result has been parsed.
        subscribe(null);
    }

    /**
     * Clears both maps together so neither keeps entries the other has dropped.
     */
    void clearCache() {
        contactsById.clear();
        contactsByUserId.clear();
    }

    @Nullable
    private static UserContact createContact(@NonNull JsonResponseData data,
                                             @NonNull String ownerId) {
        String itemId = data.stringValueWithKey("id");
        // Entries without an id are dropped, and each caller skips the null.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new UserContact(ownerId, itemId);
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setObjectId(mISDK.getUserId());
        request.addDataItem("property", "contacts");
        // Sent as a request option, not as a data item.
        request.addOptionItem("is_initall_contact", true);
        return request;
    }

    @Override
    @NonNull
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData datas) {
        Collection<JsonResponseData> dataArray = null;
        if (datas != null) {
            dataArray = datas.datasWithKey("contacts");
        }
        if (dataArray == null) {
            dataArray = Collections.emptyList();
        }
        return dataArray;
    }

    @Nullable
    UserContact getContact(@NonNull String userId) {
        return contactsByUserId.get(userId);
    }

    @Override
    @NonNull
    protected Collection<UserContact> getCachedObjects() {
        // Copies from contactsById, which keeps one entry per item id even when user ids collide.
        return new ArrayList<>(contactsById.values());
    }

    @Override
    protected void onUnsubscribed() {
        clearCache();
    }

    @Override
    protected void parseRetrieve(@NonNull Collection<JsonResponseData> dataArray,
                                 @NonNull Collection<UserContact> objects) {
        for (JsonResponseData data : dataArray) {
            UserContact userContact = createContact(data, mISDK.getUserId());
            if (userContact != null) {
                objects.add(userContact);
            }
        }
    }

    @Override
    @NonNull
    protected Collection<UserContact> parseSubscribeExecute(@NonNull Collection<JsonResponseData> dataArray) {
        // The full result replaces both maps. If two items share a user id, contactsByUserId keeps
        // only the last of them and ends up smaller than contactsById.
        clearCache();
        for (JsonResponseData data : dataArray) {
            UserContact userContact = createContact(data, mISDK.getUserId());
            if (userContact == null) {
                continue;
            }
            contactsById.put(userContact.getId(), userContact);
            contactsByUserId.put(userContact.getUserId(), userContact);
        }
        return new ArrayList<>(contactsById.values());
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataArray,
                                          @NonNull Collection<UserContact> createdObjects,
                                          @NonNull Collection<UserContact> updatedObjects,
                                          @NonNull Collection<UserContact> deletedObjects) {
        for (JsonResponseData data : dataArray) {
            UserContact userContact = createContact(data, mISDK.getUserId());
            if (userContact == null) {
                continue;
            }

            String itemId = userContact.getId();
            UserContact cachedContact = contactsById.get(itemId);

            String operation = data.stringValueWithKey("operation");
            // ADD for a known item id counts as UPDATE, and the cached object is reported while
            // the new one is discarded. DELETE of an unknown id, and any other operation, changes
            // nothing.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (cachedContact == null) {
                    contactsById.put(itemId, userContact);
                    contactsByUserId.put(userContact.getUserId(), userContact);
                    createdObjects.add(userContact);
                } else {
                    updatedObjects.add(cachedContact);
                }
            } else if ("DELETE".equals(operation)) {
                if (cachedContact != null) {
                    contactsById.remove(itemId);
                    // Removes by the cached contact's user id so that both maps drop the same
                    // contact.
                    contactsByUserId.remove(cachedContact.getUserId());
                    deletedObjects.add(cachedContact);
                }
            }

            // Checked after every entry. A mismatch, such as two item ids for one user id giving
            // sizes 1 and 2, is only logged and the maps stay as they are.
            if (contactsByUserId.size() != contactsById.size()) {
                Log.w(TAG, "Unmatched cache size: userId={}, itemId={}",
                        contactsByUserId.size(), contactsById.size());

            }
        }
    }
}
