/*
 * Declares the presence contract and the value types passed through it: a listener for pushed
 * updates, a query callback, and methods to query, subscribe to and update presence and
 * out-of-office data. PresenceData is a snapshot of one user's presence; its constructor decodes
 * the stored message JSON through MessageData, which also encodes messages for update requests.
 * OOODetails is a mutable holder for out-of-office settings that can turn its recurring range into
 * a one-element JSON array of start and end times.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface PresenceInteractor {

    interface OnPresenceSubscribeListener {
        /**
         * Called with the full parsed list each time a subscription pushes a successful update.
         */
        void onPresenceDatasUpdated(@NonNull List<PresenceData> datas);
    }

    interface OnPresenceQueryCallback {
        void onPresenceDatas(List<PresenceData> datas);
    }

    void subscribe(OnPresenceSubscribeListener l);

    void unsubscribe(OnPresenceSubscribeListener l);

    /**
     * userIds must not be null; callers should expect no callback for an empty collection.
     */
    void query(@NonNull Collection<String> userIds, Interactor.Callback<List<PresenceData>> cb);

    /**
     * cb may be null, in which case the result is simply dropped.
     */
    void queryContacts(final @Nullable Interactor.Callback<List<PresenceData>> cb);

    /**
     * Updates only the OOO data, not the presence status.
     * ooo_message is sent as a JSON string.
     */
    void updateOOOData(long start, long end, int index, String msg, String backupUserId, long[] recurringDateRange, Interactor.Callback<Void> cb);

    void updateStatus(int status, String title, String msg, String type, Interactor.Callback<Void> cb);

    void cleanup();

    /**
     * All fields are final except recurringDateRange, whose array contents can still be changed by
     * anyone holding the object.
     */
    final class PresenceData {
        public final String userId;
        public final int status;
        public final String title;
        public final String message;
        public final String type;
        public final int index;
        public final long startTime;
        public final long endTime;
        public final boolean isCustomized;
        public final boolean hasPushNtf;
        public final long accessedTime;
        public final long updatedTime;
        public final UserObject backupUser;
        /**
         * Two slots, [start, end] of the repeated out-of-office range; both are 0 when the source
         * had no range.
         */
        public long[] recurringDateRange = new long[2];

        /**
         * message is the raw JSON string from the server, not display text; it is split into
         * title, index, message and type below.
         */
        public PresenceData(String userId, int status, long startTime, long endTime, String message, boolean isCustomized, long accessedTime, boolean hasPushNtf, long updatedTime, UserObject backupUser, long startRange, long endRange) {
            this.userId = userId;
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            // Example: '{"title":"Away","DefaultIndex":2,"msg":"x"}' gives title "Away", index 2,
            // message "" (text is cleared because the index is set) and type "".
            MessageData data = MessageData.fromJsonString(message);
            this.title = data.title;
            this.index = data.index;
            this.message = data.message;
            this.type = data.type;
            this.isCustomized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.updatedTime = updatedTime;
            this.backupUser = backupUser;
            recurringDateRange[0] = startRange;
            recurringDateRange[1] = endRange;
        }

        public boolean isOOO() {
            // 400 is also the status for which the parser reads ooo_message instead of
            // presence_message.
            return status == 400;
        }

        public boolean isOfflineWithNtf() {
            // All four must hold: status 300, not customized, push notifications on, and a
            // positive accessedTime.
            return status == 300 && !isCustomized && hasPushNtf && accessedTime > 0;
        }

        public boolean isDefaultOOOMessage() {
            // True when the message JSON carried a DefaultIndex of 0 or more; message is then
            // always empty, because MessageData clears it.
            return index >= 0;
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PresenceData{");
            sb.append("userId='").append(userId).append('\'');
            sb.append(", status=").append(status);
            sb.append(", title='").append(title).append('\'');
            sb.append(", message='").append(message).append('\'');
            sb.append(", type='").append(type).append('\'');
            sb.append(", index=").append(index);
            sb.append(", startTime=").append(startTime);
            sb.append(", endTime=").append(endTime);
            sb.append(", isCustomized=").append(isCustomized);
            sb.append(", accessedTime=").append(accessedTime);
            sb.append(", hasPushNtf=").append(hasPushNtf);
            sb.append(", recurringDateRange=").append("[" + recurringDateRange[0] + ", " + recurringDateRange[1] + "]");
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Normalizes message parts: a null title becomes "", and the free text is dropped whenever a
     * default index is set; type is kept as given and may be null.
     */
    final class MessageData {
        public final String title;
        public final int index;
        public final String message;
        public final String type;

        MessageData(String title, int index, String msg, String type) {
            if (null == title) {
                title = "";
            }
            this.title = title;
            this.index = index;
            // An index of 0 or more selects a default message, so any text passed in is replaced
            // by "".
            if (index >= 0 || msg == null) {
                msg = "";
            }
            this.message = msg;
            this.type = type;
        }

        /**
         * Null, empty or malformed input falls back to ("", -1, "", ""); optString yields "" for
         * missing keys, and index stays -1 unless DefaultIndex is present.
         */
        public static MessageData fromJsonString(String s) {
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject json = new JSONObject(s);
                    final String title = json.optString("title");
                    int index = -1;
                    if (json.has("DefaultIndex")) {
                        // getInt throws JSONException for a value that is not a number, which
                        // lands in the catch and produces the empty fallback.
                        index = json.getInt("DefaultIndex");
                    }
                    final String msg = json.optString("msg");
                    final String type = json.optString("type");
                    return new MessageData(title, index, msg, type);
                } catch (JSONException e) {
                    Log.w("MessageData", "", e);
                }
            }
            return new MessageData("", -1, "", "");
        }

        /**
         * Writes only non-empty fields, and index only when it is 0 or more. Example: new
         * MessageData(null, 1, "hi", null) serializes to {"DefaultIndex":1}, and an all-empty
         * instance gives "{}".
         */
        String toJsonString() {
            final JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(title)) {
                    json.put("title", title);
                }
                if (index >= 0) {
                    json.put("DefaultIndex", index);
                }
                if (!TextUtils.isEmpty(message)) {
                    json.put("msg", message);
                }
                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
            } catch (JSONException e) {
                // On failure, whatever keys were already put are still returned.
                Log.w("MessageData", "", e);
            }
            return json.toString();
        }
    }

    /**
     * Plain mutable holder for out-of-office settings; the range array starts as [0, 0].
     */
    class OOODetails {
        private long startTime;
        private long endTime;
        private String message;
        String backupUserId;
        long[] recurringDateRange = new long[2];

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long aEndTime) {
            this.endTime = aEndTime;
        }

        public String getBackupUserId() {
            return backupUserId;
        }

        public void setBackupUserId(String backupUserId) {
            this.backupUserId = backupUserId;
        }

        public long[] getRecurringDateRange() {
            return recurringDateRange;
        }

        public void setRecurringDateRange(long[] recurringDateRange) {
            // Stores the caller's array itself, not a copy, so later changes to that array show
            // through here; it needs at least two slots for the JSON conversion.
            this.recurringDateRange = recurringDateRange;
        }

        /**
         * Returns null unless the start slot is greater than 0. Example: [1000, 2000] gives
         * [{"ooo_start_time":1000,"ooo_end_time":2000}], while [0, 2000] gives null.
         */
        public JSONArray convertRecurringDateRangeToJSOONArray() {
            if (recurringDateRange[0] > 0) {
                JSONArray recurringDateRangeJson = new JSONArray();
                try {
                    JSONObject item = new JSONObject();
                    item.put("ooo_start_time", recurringDateRange[0]);
                    item.put("ooo_end_time", recurringDateRange[1]);
                    recurringDateRangeJson.put(0, item);
                    return recurringDateRangeJson;
                } catch (JSONException e) {
                    // JSONException is rethrown unchecked rather than returning a partial array.
                    throw new RuntimeException(e);
                }
            }
            return null;
        }
    }
}
