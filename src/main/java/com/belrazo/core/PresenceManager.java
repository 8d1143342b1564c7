/*
 * Tracks presence status for the signed-in user and for other users, and keeps a list of
 * customized status messages stored as a JSON string in a profile tag keyed
 * "MXPRESENCE_TEMPLATES". The constructor registers one listener with the presence interactor and
 * one tag callback with the profile interactor, and destroy removes both and empties every
 * listener set, so destroy is what stops callbacks. A presence push that includes the signed-in
 * user updates the current user's status and reaches self listeners before the whole batch reaches
 * general listeners. The connected flag, set at construction and by onNetworkStateUpdated, decides
 * whether the signed-in user's presence comes from a fixed offline placeholder instead of server
 * data.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presence manager
 */
@SuppressWarnings("unused")
public final class PresenceManager {

    private static final String TAG = "PresenceManager";

    /**
     * Captured once from the SDK at construction; every self check in this class compares against
     * this value.
     */
    private final String userId;
    private final MyProfileInteractor profileInteractor;
    private final PresenceInteractor presenceInteractor;

    /**
     * Offline placeholder built once with status 300 and zero or empty other fields. Self
     * listeners and queries for the signed-in user receive it whenever connected is false.
     */
    private final PresenceInteractor.PresenceData selfPresence;
    /**
     * ArraySet keeps one entry per listener, so registering the same listener twice still yields a
     * single notification and a single removal undoes it.
     */
    private final Set<SelfListener> selfListeners = new ArraySet<>();
    private final Set<Listener> listeners = new ArraySet<>();
    private final Set<CustomizedMessageListener> customizedMessageListeners = new ArraySet<>();

    private final PresenceInteractor.OnPresenceSubscribeListener presenceSubscribeListener = new PresenceInteractor.OnPresenceSubscribeListener() {
        @Override
        public void onPresenceDatasUpdated(@NonNull List<PresenceInteractor.PresenceData> users) {
            // Only the first entry whose id matches the signed-in user updates the current user
            // and self listeners; the break skips any later duplicate. General listeners always
            // receive the whole batch, including that self entry.
            for (PresenceInteractor.PresenceData data : users) {
                if (!data.userId.equals(userId)) {
                    continue;
                }

                Log.d(TAG, "Self presence status updated: " + data);
                profileInteractor.getCurrentUser().setPresenceStatus(data.status);
                for (SelfListener listener : selfListeners) {
                    listener.onSelfUpdated(data);
                }
                break;
            }

            for (Listener listener : listeners) {
                listener.onPresentitiesUpdated(users);
            }
        }
    };

    /**
     * Tags with any other key are ignored. Create and update both re-parse the full tag value, and
     * delete reports an empty list, so listeners always get the complete current list rather than
     * a change.
     */
    private final MyProfileInteractor.OnTagCallback tagCallback = new MyProfileInteractor.OnTagCallback() {
        private void notifyCustomizedMessageListeners(List<CustomizedMessage> customizedMessages) {
            for (CustomizedMessageListener listener : customizedMessageListeners) {
                listener.onCustomizedMessageUpdated(customizedMessages);
            }
        }

        @Override
        public void onTagCreated(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            notifyCustomizedMessageListeners(CustomizedMessage.parseList(tag.getValue()));
        }

        @Override
        public void onTagupdated(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            notifyCustomizedMessageListeners(CustomizedMessage.parseList(tag.getValue()));
        }

        @Override
        public void onTagDeleted(MxTag tag) {
            if (!"MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return;
            }
            notifyCustomizedMessageListeners(Collections.emptyList());
        }
    };

    /**
     * Read by both query paths and by onNetworkStateUpdated to choose between server data and the
     * offline placeholder for the signed-in user.
     */
    private boolean connected;

    PresenceManager(MxBinderSdk sdk, MyProfileInteractor profileInteractor) {
        userId = sdk.getUserId();
        connected = sdk.getConnectionState() == MxBinderSdk.ConnectionState.CONNECTED;
        // The placeholder uses the signed-in user's id, so code matching presence entries by id
        // treats it like a real self entry.
        selfPresence = new PresenceInteractor.PresenceData(userId,
                300, 0L, 0L, "", false, 0L, false, 0L, null, 0L, 0L);
        presenceInteractor = new PresenceInteractorImpl(sdk);
        // Subscribing here means pushes can arrive from this point until destroy unsubscribes.
        presenceInteractor.subscribe(presenceSubscribeListener);
        this.profileInteractor = profileInteractor;
        profileInteractor.addTagCallback(tagCallback);
    }

    /**
     * Returns the first tag with the templates key, or null when the profile has none; callers use
     * null to choose between creating and updating.
     */
    private MxTag findCustomizedMessageTag() {
        for (MxTag tag : profileInteractor.getTags()) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return tag;
            }
        }

        return null;
    }

    /**
     * Unsubscribes before cleanup and clears the sets last, so no listener held here is notified
     * after this method returns.
     */
    void destroy() {
        presenceInteractor.unsubscribe(presenceSubscribeListener);
        presenceInteractor.cleanup();

        profileInteractor.removeTagCallback(tagCallback);

        selfListeners.clear();
        listeners.clear();
        customizedMessageListeners.clear();
    }

    public interface SelfListener {
        void onSelfUpdated(PresenceInteractor.PresenceData data);
    }

    public interface Listener {
        void onPresentitiesUpdated(@NonNull Collection<PresenceInteractor.PresenceData> datas);
    }

    /**
     * The flag is stored before the early return, so later queries see the new state even when no
     * self listeners exist. On reconnect the signed-in user is queried from the server, because
     * connected is already true, and errors are dropped silently. On disconnect the placeholder is
     * pushed at once.
     */
    void onNetworkStateUpdated(boolean connected) {
        Log.d(TAG, "onNetworkStateUpdated: " + connected);
        this.connected = connected;
        if (selfListeners.isEmpty()) {
            return;
        }

        if (connected) {
            query(new UserObject(userId, null), new Interactor.Callback<PresenceInteractor.PresenceData>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceData data) {
                    profileInteractor.getCurrentUser().setPresenceStatus(data.status);
                    for (SelfListener listener : selfListeners) {
                        listener.onSelfUpdated(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } else {
            for (SelfListener listener : selfListeners) {
                listener.onSelfUpdated(selfPresence);
            }
        }
    }

    public void subscribeSelfListener(SelfListener listener) {
        selfListeners.add(listener);
    }

    public void unsubscribeSelfListener(SelfListener listener) {
        selfListeners.remove(listener);
    }

    public void subscribe(Listener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds an id-to-object map, which drops null users and empty ids and collapses duplicates to
     * the last object. For example, [A, A2 with A's id, null, B] becomes {A id to A2, B id to B},
     * and only two ids are queried. Results are written into the matching objects, and the
     * callback then completes with null.
     */
    public <T extends UserObject> void query(@NonNull List<T> users, final Interactor.Callback<Void> listener) {
        Log.d(TAG, "query, users size = {}", users.size());

        final Map<String, UserObject> map = new HashMap<>();
        for (UserObject u : users) {
            if (u != null && !TextUtils.isEmpty(u.getUserId())) {
                map.put(u.getUserId(), u);
            }
        }

        presenceInteractor.query(map.keySet(), new Interactor.Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceInteractor.PresenceData> datas) {
                for (PresenceInteractor.PresenceData data : datas) {
                    UserObject user = map.get(data.userId);
                    if (user != null) {
                        // While offline the signed-in user's object gets the placeholder even
                        // though the server returned data for it, which matches what self
                        // listeners see.
                        if (!connected && TextUtils.equals(userId, user.getUserId())) {
                            user.setPresenceStatus(selfPresence.status);
                            user.setPresenceData(selfPresence);
                        } else {
                            user.setPresenceStatus(data.status);
                            user.setPresenceData(data);
                        }
                    }
                }
                // Entries are resolved before the map is cleared. Results for ids not in the map,
                // or arriving after this point, are skipped by the null check.
                map.clear();
                if (listener != null) {
                    listener.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * While offline, a request for the signed-in user is answered at once with the placeholder and
     * no query is sent. That only happens when a callback is given. Only the first returned entry
     * is delivered, and an empty result completes with null.
     */
    public void query(@NonNull final UserObject user, Interactor.Callback<PresenceInteractor.PresenceData> l) {
        // Stays null when no callback is given. The offline shortcut is then skipped, and the
        // server query below is still issued with a null callback.
        Interactor.Callback<List<PresenceInteractor.PresenceData>> listener = null;
        if (l != null) {
            if (!connected && TextUtils.equals(userId, user.getUserId())) {
                l.onCompleted(selfPresence);
                return;
            }

            listener = new Interactor.Callback<List<PresenceInteractor.PresenceData>>() {
                @Override
                public void onCompleted(List<PresenceInteractor.PresenceData> datas) {
                    if (datas.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                        l.onCompleted(null);
                    } else {
                        PresenceInteractor.PresenceData data = datas.get(0);
                        Log.d(TAG, "User({}) presence status query result: {}", user.getUserId(), data);
                        l.onCompleted(datas.get(0));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    l.onError(errorCode, errorMessage);
                }
            };
        }
        presenceInteractor.query(Collections.singletonList(user.getUserId()), listener);
    }

    /**
     * Same filtering and de-duplication as the list query above, but the user objects are never
     * modified and no offline placeholder is substituted. The caller gets the raw server list,
     * which may be empty.
     */
    public <T extends UserObject> void queryList(@NonNull List<T> users, final Interactor.Callback<List<PresenceInteractor.PresenceData>> listener) {
        Log.d(TAG, "query, users size = {}", users.size());

        final Map<String, UserObject> map = new HashMap<>();
        for (UserObject u : users) {
            if (u != null && !TextUtils.isEmpty(u.getUserId())) {
                map.put(u.getUserId(), u);
            }
        }

        presenceInteractor.query(map.keySet(), new Interactor.Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceInteractor.PresenceData> datas) {
                // The map is used only to build the id set for the request, so it is cleared
                // before the results are handed on.
                map.clear();
                if (datas.isEmpty()) {
                    Log.w(TAG, "Users({}) presence status query result empty!", users);
                }
                if (listener != null) {
                    listener.onCompleted(datas);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The callback is passed straight through to the interactor, including null.
     */
    public void queryOnlineContacts(@Nullable Interactor.Callback<List<PresenceInteractor.PresenceData>> listener) {
        presenceInteractor.queryContacts(listener);
    }

    public void turnOnOOO(long beginDate, long endDate, int repeat, String reason, String details, long[] daysOfWeek,
                          Interactor.Callback<Void> listener) {
        presenceInteractor.updateOOOData(beginDate, endDate, repeat, reason, details, daysOfWeek, listener);
    }

    public void turnOffOOO(Interactor.Callback<Void> listener) {
        // Turning out-of-office off sends zero dates, repeat -1, empty reason and details, and a
        // two-element zeroed day array through the same update call used to turn it on.
        presenceInteractor.updateOOOData(0, 0, -1, "", "", new long[2], listener);
    }

    public void updateStatus(int status, String statusMessage, String occasion, String timeZoneId, Interactor.Callback<Void> listener) {
        presenceInteractor.updateStatus(status, statusMessage, occasion, timeZoneId, listener);
    }

    /**
     * Returns a newly built list on each call, empty when no templates tag exists. A value that
     * fails to parse yields only the entries read before the error.
     */
    public List<CustomizedMessage> getCustomizedMessages() {
        MxTag tag = findCustomizedMessageTag();
        if (tag != null) {
            return CustomizedMessage.parseList(tag.getValue());
        }
        return new ArrayList<>();
    }

    /**
     * Updates the existing templates tag when one is found, otherwise creates it. The list is
     * serialized first, so an empty list is stored as an empty JSON array rather than deleting the
     * tag.
     */
    public void updateCustomizedMessages(@NonNull List<CustomizedMessage> customizedMessages, Interactor.Callback<Void> listener) {
        MxTag tag = findCustomizedMessageTag();
        String json = CustomizedMessage.toJsonString(customizedMessages);
        if (tag != null) {
            profileInteractor.updateUserTag(tag, json, listener);
        } else {
            profileInteractor.createUserTag("MXPRESENCE_TEMPLATES", json, listener);
        }
    }

    /**
     * Deletes every tag with the templates key, not just the first, and passes no callback, so the
     * caller is told nothing about success or failure.
     */
    public void deleteCustomizedMessages() {
        for (MxTag tag : profileInteractor.getTags()) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                profileInteractor.deleteUserTag(tag, null);
            }
        }
    }

    public void registerCustomizedMessageListener(CustomizedMessageListener listener) {
        customizedMessageListeners.add(listener);
    }

    public void unregisterCustomizedMessageListener(CustomizedMessageListener listener) {
        customizedMessageListeners.remove(listener);
    }

    public interface CustomizedMessageListener {
        void onCustomizedMessageUpdated(List<CustomizedMessage> customizedMessage);
    }

    /**
     * Value type for one template: a presence status code, a title and an optional description.
     */
    public static final class CustomizedMessage {
        public final int mStatus;
        public final String mTitle;
        public final String mDescription;

        public CustomizedMessage(int status, String title, String description) {
            this.mStatus = status;
            this.mTitle = title;
            this.mDescription = description;
        }

        /**
         * Elements missing status or title are skipped, and a missing description becomes an empty
         * string. For example, [{"status":200,"title":"x"},{"title":"y"}] yields one message with
         * description "". A JSONException, whether from malformed text, a non-object element or a
         * non-integer status, stops the loop and returns what was collected so far.
         */
        private static List<CustomizedMessage> parseList(String json) {
            List<CustomizedMessage> result = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject.has("status") &&
                            jsonObject.has("title")) {
                        result.add(new CustomizedMessage(
                                jsonObject.getInt("status"),
                                jsonObject.getString("title"),
                                jsonObject.optString("description")));
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            return result;
        }

        /**
         * The description key is omitted when null or empty. After a round trip through parseList,
         * a null description therefore comes back as "", and the two messages are not equal under
         * equals.
         */
        private static String toJsonString(List<CustomizedMessage> customizedMessage) {
            JSONArray array = new JSONArray();
            try {
                for (CustomizedMessage m : customizedMessage) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("status", m.mStatus);
                    jsonObj.put("title", m.mTitle);
                    if (!TextUtils.isEmpty(m.mDescription)) {
                        jsonObj.put("description", m.mDescription);
                    }
                    array.put(jsonObj);
                }
            } catch (JSONException e) {
                // A failure leaves the earlier objects in the array, so the returned string can
                // hold fewer entries than the input list.
                Log.w(TAG, "", e);
            }
            return array.toString();
        }

        public boolean isOOOMessage() {
            return mStatus == 400;
        }

        /**
         * Requires the exact same class and compares all three fields, matching the fields hashed
         * below, so instances behave consistently in sets and as map keys.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj != null && getClass() == obj.getClass()) {
                CustomizedMessage that = (CustomizedMessage) obj;
                return mStatus == that.mStatus &&
                        Objects.equals(mTitle, that.mTitle) &&
                        Objects.equals(mDescription, that.mDescription);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mStatus, mTitle, mDescription);
        }
    }
}
