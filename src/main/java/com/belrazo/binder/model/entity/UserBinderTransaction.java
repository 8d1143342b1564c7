package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link BinderTransaction} that belongs to a {@link UserBinder}.
 */
public final class UserBinderTransaction extends BinderTransaction {

    /** The binder associated with this binder transaction */
    private final UserBinder userBinder;
    /** Log TAG */
    private final String logTag = UserBinderTransaction.class.getSimpleName();

    /**
     * These keys are matched case-insensitively and never enter the search metadata.
     */
    private static final String[] excludedKeys = {"id", "amount_color"};

    private String[] searchMetadata;

    /**
     * Constructor of user binder transaction.
     * @param innerBinderId the inner binder ID.
     * @param transactionId the transaction ID.
     * @param userBinder the user binder associated with this binder transaction
     */
    private UserBinderTransaction(
            @NonNull String innerBinderId,
            @NonNull String transactionId,
            @NonNull UserBinder userBinder) {
        // The inner binder id comes from the user binder in create, so both ids refer to the same
        // binder.
        super(innerBinderId, transactionId);
        this.userBinder = userBinder;
    }

    static UserBinderTransaction create(
            @NonNull UserBinder userBinder, @NonNull String transactionId) {
        return new UserBinderTransaction(userBinder.getInnerBinderId(), transactionId, userBinder);
    }

    @Override
    public int getVersion() {
        return 300;
    }

    /**
     * Get the binder ID.
     *
     * @return the binder ID.
     */
    @Override
    public final String getBinderId() {
        return userBinder.getBinderId();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        // Equal only if the base fields match and both refer to the same binder id. hashCode mixes
        // in the same two parts.
        if(!super.equals(o)) return false;
        UserBinderTransaction that = (UserBinderTransaction) o;
        return userBinder.getBinderId().equals(that.userBinder.getBinderId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), userBinder.getBinderId());
    }

    /**
     * Get binder of this transaction
     * @return binder of this transaction
     */
    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * Get whether this binder transaction is newly created or not
     *
     * @return Whether this binder transaction is newly created or not
     */
    public boolean isNew() {
        // Uses <=, so a transaction created at the moment of last access still counts as new.
        return userBinder.getLastAccessedTime() <= getCreatedTime();
    }

    /**
     * Set this binder transaction as read
     */
    public void setRead() {
        // Marks the whole user binder as read, not just this transaction.
        userBinder.markAsRead(null);
    }

    /**
     * Get the number of unread binder feeds of this transaction.
     */
    public int getUnreadCount() {
        // Binder-wide unread feed count, shared by every transaction of this binder.
        return userBinder.getUnreadFeedCount();
    }

    /**
     * Submit a given step of the Transaction and perform the motion specified by the primary action
     * button.
     *
     * @param step the transaction step to submit.
     * @param callback a callback which can be used to receive notifications about the result.
     */
    public void submitStep(BinderTransaction.Step step, Interactor.Callback<Void> callback) {
        String buttonId = null;
        // The first primary action wins. Any later primary actions are ignored.
        for(BinderTransaction.StepAction action : step.getActions()) {
            if(action.mIsPrimary) {
                buttonId = action.mId;
                break;
            }
        }
        // With no primary action or an empty id, no request is sent and the callback gets error
        // -1.
        if(TextUtils.isEmpty(buttonId)) {
            Log.w(logTag, "Malformed step, {}" + step);
            if(callback != null) {
                callback.onError(-1, "Empty button ID");
            }
        } else {
            JsonRequest req = new JsonRequest("SUBMIT_TRANSCATION_STEP");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.mObjectId);
            req.setItemId(this.mId);

            req.addDataItem("step_id", step.getId());
            req.addDataItem("btn_id", buttonId);

            Log.d(logTag, "submit step, req={}", req);
            mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    Log.d(logTag, "submit step, resp={}", resp);
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        // The callback is optional, so a null callback is checked in both
                        // branches.
                        if(callback != null) callback.onCompleted(null);
                    } else {
                        if(callback != null) callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            });
        }
    }

    public String[] getSearchMetadata() {
        // Built once and reused, so later changes to the card list view are not picked up. On
        // failure nothing is cached, so null is returned and the next call tries again.
        if (this.searchMetadata == null) {
            try {
                List<String> metadata = new LinkedList<>();
                JSONArray list = new JSONArray(getCardListView());
                int count = list.length();
                for(int i=0; i<count; i++){
                    JSONObject obj = list.getJSONObject(i);
                    Iterator<String> keys = obj.keys();
                    key_loop: while(keys.hasNext()){
                        String key = keys.next();
                        // Skip the keys in the exclusion list.
                        for(String k : excludedKeys) {
                            if(k.equalsIgnoreCase(key)) {
                                continue key_loop;
                            }
                        }
                        // Nested objects and arrays are stored as their JSON text. Value order
                        // follows the key order of each JSONObject.
                        metadata.add(obj.get(key).toString());
                    }
                }
                this.searchMetadata = metadata.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(logTag, "Malformed listview, {}", getCardListView());
            }
        }
        return this.searchMetadata;
    }
}
