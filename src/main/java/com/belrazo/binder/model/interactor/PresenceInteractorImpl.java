/*
 * Implements presence queries, status and out-of-office updates, and one shared server
 * subscription that is fanned out to any number of listeners. Every response path goes through
 * parsePresenceList, which turns the response's contacts list into PresenceData objects. The first
 * listener added registers an SDK listener and sends the subscribe request; removing the last
 * listener, or cleanup, unregisters it. subscribeId is the handle shared by these paths, and it is
 * non-null only while that listener is registered.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "PresenceInteractorImpl";

    /**
     * Supplied by the caller; every request uses sdk.getUserId() as its object id.
     */
    private final MxBinderSdk sdk;
    private String subscribeId = null;
    /**
     * A set, so adding the same listener twice is detected by add returning false.
     */
    private final Set<OnPresenceSubscribeListener> listeners = new ArraySet<>();

    public PresenceInteractorImpl(MxBinderSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * Used only as the failure fallback of query. It passes a null callback and reads the
     * JsonResponse returned by sendRequest directly, with only_query_local set.
     */
    private void queryFromLocal(final Collection<String> userIds, @Nullable Interactor.Callback<List<PresenceData>> cb) {
        if (userIds.isEmpty()) {
            return;
        }

        JsonRequest req = new JsonRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("user_ids", userIds);
        req.addDataItem("only_query_local", Boolean.TRUE);
        Log.d(TAG, "queryFromLocal(), req={}", req);
        JsonResponse resp = sdk.sendRequest(req, null);
        Log.d(TAG, "query return " + resp);
        // A null response ends the call without invoking cb at all; a failed response reports its
        // error code and description.
        if (null == resp || !resp.isRequestSuccess()) {
            if (cb != null && resp != null) {
                cb.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
            return;
        }
        List<PresenceData> list = parsePresenceList(resp.getDatas());
        if (cb != null) {
            cb.onCompleted(list);
        }
    }

    /**
     * Returns an empty list for null data; otherwise one PresenceData for each entry under
     * "contacts".
     */
    private List<PresenceData> parsePresenceList(JsonResponseData datas) {
        final List<PresenceData> result = new ArrayList<>();
        if (null != datas) {
            final List<JsonResponseData> contacts = datas.datasWithKey("contacts");
            for (final JsonResponseData item : contacts) {
                final int pStatus = item.intValueWithKey("presence_status");
                // For status 400 the message comes from ooo_message; for any other status, for
                // example 100, it comes from presence_message.
                final String msgKey = (pStatus == 400) ? "ooo_message" : "presence_message";
                final String msg = item.stringValueWithKey(msgKey);
                final String oooBackupUser = item.stringValueWithKey("ooo_backup_user");
                UserObject backupUser = null;
                if (!TextUtils.isEmpty(oooBackupUser)) {
                    // The backup user is looked up relative to the current user and dropped when
                    // disabled, so backupUser is null both for no backup and for a disabled one.
                    backupUser = new UserObject(sdk.getUserId(), oooBackupUser);
                    if (backupUser.isDisabled()) {
                        backupUser = null;
                    }
                }
                long startRange = 0;
                long endRange = 0;
                final List<JsonResponseData> repeatedRange = item.datasWithKey("ooo_repeated_range");
                // Only the first entry of ooo_repeated_range is read; with no entries the range
                // stays [0, 0].
                if (!repeatedRange.isEmpty()) {
                    startRange = repeatedRange.get(0).longValueWithKey("ooo_start_time");
                    endRange = repeatedRange.get(0).longValueWithKey("ooo_end_time");
                }

                final PresenceData data = new PresenceData(item.stringValueWithKey("user_id"), pStatus,
                        item.longValueWithKey("ooo_start_time"), item.longValueWithKey("ooo_end_time"),
                        msg, item.boolValueWithKey("is_customized"), item.longValueWithKey("accessed_time"),
                        item.boolValueWithKey("has_push_notification"), item.longValueWithKey("updated_time"), backupUser, startRange, endRange);
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public void subscribe(OnPresenceSubscribeListener l) {
        // Null and already-registered listeners are ignored, so the SDK listener below is
        // registered only once per subscription.
        if (l == null) {
            return;
        }
        if (!listeners.add(l)) {
            return;
        }
        // Only the first listener opens the subscription; later listeners share the same stream
        // until all are removed.
        if (listeners.size() == 1) {
            subscribeId = UUID.randomUUID().toString();
            // The SDK listener is registered under subscribeId before the request that uses the
            // same id as its request id is sent, so it is in place before any response for that id
            // can arrive.
            sdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String subscribeId) {
                    // Failed pushes are only logged; listeners are not told.
                    if (!response.isRequestSuccess()) {
                        Log.d(TAG, "subscribe response " + response.getCodeType());
                        return;
                    }
                    Log.d(TAG, "subscribe updated: " + response.responseStr);
                    final List<PresenceData> list = parsePresenceList(response.getDatas());
                    for (OnPresenceSubscribeListener listener : listeners) {
                        // Each listener gets its own copy, so one listener changing its list does
                        // not affect the others.
                        listener.onPresenceDatasUpdated(new ArrayList<>(list));
                    }
                }

                @Override
                public void onExecute(JsonResponse response, String subscribeId) {
                    Log.d(TAG, "onExecute={}", response);
                }
            });

            JsonRequest req = new JsonRequest("SUBSCRIBE_USER_PRESENCE");
            req.setRequestId(subscribeId);
            req.setObjectId(sdk.getUserId());
            req.setSubscribe(true);
            Log.d(TAG, "subscribe(), request={}", req);
            sdk.sendLongRequest(req);
        }
    }

    @Override
    public void unsubscribe(OnPresenceSubscribeListener l) {
        // Removing an unknown listener is harmless. Once the set is empty, only the SDK listener
        // is unregistered; no request is sent from here.
        listeners.remove(l);
        if (!listeners.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(subscribeId)) {
            return;
        }
        sdk.unregisterSubscribeListener(subscribeId);
        subscribeId = null;
    }

    @Override
    public void query(Collection<String> userIds, Interactor.Callback<List<PresenceData>> cb) {
        // An empty collection returns at once without calling cb.
        if (userIds.isEmpty()) {
            return;
        }

        JsonRequest req = new JsonRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("user_ids", userIds);
        Log.d(TAG, "query(), req={}", req);
        // On failure, the result comes from the local query instead, which may report an error or,
        // for a null response, nothing.
        sdk.sendRequest(req, (response, id) -> {
            Log.v(TAG, "query return " + response.toString());
            if (!response.isRequestSuccess()) {
                // fall back to the locally cached presence data
                queryFromLocal(userIds, cb);
                return;
            }
            final List<PresenceData> list = parsePresenceList(response.getDatas());
            if (cb != null) {
                cb.onCompleted(list);
            }
        });
    }

    @Override
    public void queryContacts(@Nullable Interactor.Callback<List<PresenceData>> cb) {
        final JsonRequest req = new JsonRequest("QUERY_ALL_CONTACTS_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        // Both filter flags are always sent as true.
        req.addDataItem("filter_online", Boolean.TRUE);
        req.addDataItem("filter_client", Boolean.TRUE);
        Log.d(TAG, "queryContacts(), req={}", req);
        sdk.sendRequest(req, (response, id) -> {
            Log.d(TAG, "queryContacts return " + response.getCodeType());
            // A failed query is only logged; cb is never told about it.
            if (!response.isRequestSuccess()) {
                return;
            }
            if (cb == null) {
                return;
            }
            final List<PresenceData> list = parsePresenceList(response.getDatas());
            // Removes entries in place through the iterator, keeping only those whose status is
            // exactly 100.
            for (Iterator<PresenceData> iter = list.iterator(); iter.hasNext(); ) {
                final PresenceData data = iter.next();
                if (data.status != 100) {
                    iter.remove();
                }
            }
            cb.onCompleted(list);
        });
    }

    @Override
    public void updateOOOData(long start, long end, int index, String message, String backupUserId, long[] recurringDateRange, Interactor.Callback<Void> cb) {
        // Title and type are null, so only the index or the text is sent. Example: index 2 with
        // "Back Monday" gives {"DefaultIndex":2}; index -1 with the same text gives {"msg":"Back
        // Monday"}.
        final MessageData data = new MessageData(null, index, message, null);
        final String uuid = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(uuid);
        req.setObjectId(sdk.getUserId());
        req.addDataItem("ooo_start_time", start);
        req.addDataItem("ooo_end_time", end);
        req.addDataItem("ooo_message", data.toJsonString());
        // Sent as given, including null.
        req.addDataItem("ooo_backup_user_id", backupUserId);
        // A one-element range array is always sent, even for [0, 0]; recurringDateRange must be
        // non-null with at least two slots, or this throws before the request is sent.
        final JSONArray recurringDateRangeJson = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("ooo_start_time", recurringDateRange[0]);
            item.put("ooo_end_time", recurringDateRange[1]);
            recurringDateRangeJson.put(0, item);
        } catch (JSONException e) {
            // On failure the request still goes out, with whatever range array was built.
            Log.w(TAG, "updateOOOData() build recurring date range json failed for {}", e.getMessage());
        }
        req.addDataItem("ooo_repeated_range", recurringDateRangeJson);
        Log.d(TAG, "update OOO: req={}", req);
        sdk.sendRequest(req, (response, id) -> {
            Log.d(TAG, "update OOO " + response.toString());
            if (cb != null) {
                if (response.isRequestSuccess()) {
                    cb.onCompleted(null);
                } else {
                    cb.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateStatus(int status, String title, String message, String type, Interactor.Callback<Void> cb) {
        // Index -1 keeps the text, and null title or type parts are left out. Example: title
        // "Lunch", message "back at 2", type null gives {"title":"Lunch","msg":"back at 2"}.
        final MessageData data = new MessageData(title, -1, message, type);
        final String uuid = UUID.randomUUID().toString();
        final JsonRequest req = new JsonRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(uuid);
        req.setObjectId(sdk.getUserId());
        // Only this request carries presence_status; updateOOOData never sends it.
        req.addDataItem("presence_status", status);
        req.addDataItem("presence_message", data.toJsonString());
        Log.d(TAG, "update status: req={}", req);
        sdk.sendRequest(req, (response, id) -> {
            Log.d(TAG, "update status: " + response.toString());
            if (cb != null) {
                if (response.isRequestSuccess()) {
                    cb.onCompleted(null);
                } else {
                    cb.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Listeners are dropped first; a second cleanup finds subscribeId null and returns.
        listeners.clear();
        if (TextUtils.isEmpty(subscribeId)) {
            return;
        }
        sdk.unregisterSubscribeListener(subscribeId);
        subscribeId = null;
    }
}
