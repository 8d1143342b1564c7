/*
 * Base class for entities whose properties live in an MxBinderSdk. Each entity is identified by an
 * object id plus an item id, and every property read passes that pair and a property name to the
 * SDK. With caching off, the typed getters query the SDK on every call. Once caching is switched
 * on, the first result for each property name is stored in a shared map and returned until caching
 * is toggled again. Asynchronous reads send a RETRIEVE_PROPERTY request for the same pair with a
 * caller-supplied listener, and equality and hashing use only the two ids.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses expose named properties by calling the protected getters with a property key. Every
 * getter returns a fallback (0, false, null or the given default) when no SDK is set.
 */
public abstract class EntityBase {
    protected String mId;
    protected String mObjectId;
    /**
     * May be null, in which case every getter returns its fallback before touching the cache.
     */
    protected MxBinderSdk mBinderSdk;
    protected boolean mCacheEnabled = false;
    /**
     * Holds one value per property name while caching is on. Values are boxed in the type of the
     * getter that first read them, so a property must be read through the same getter each time or
     * the cast on a cache hit fails. Cleared by setCacheEnabled.
     */
    protected Map<String, Object> mCacheForSort = new HashMap<>();

    public EntityBase() {
        this("");
    }

    public EntityBase(String objectId) {
        this(objectId, "");
    }

    /**
     * Takes the SDK from SdkFactory; the four-argument constructor lets a caller supply a
     * different SDK, including null.
     */
    public EntityBase(String objectId, String id) {
        mBinderSdk = SdkFactory.getBinderSdk();
        mObjectId = objectId;
        mId = id;
    }

    public EntityBase(MxBinderSdk binderSdk, String objectId, String id) {
        mBinderSdk = binderSdk;
        mObjectId = objectId;
        mId = id;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    protected int getPropertyIntValue(String property) {
        if (mBinderSdk == null) {
            return 0;
        }

        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(property)) {
                return (int) mCacheForSort.get(property);
            }

            int v = mBinderSdk.getPropertyIntValue(mObjectId, mId, property);
            mCacheForSort.put(property, v);

            return v;
        }
        return mBinderSdk.getPropertyIntValue(mObjectId, mId, property);
    }

    protected long getPropertyLongValue(String property) {
        if (mBinderSdk == null) {
            return 0;
        }

        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(property)) {
                return (long) mCacheForSort.get(property);
            }

            long v = mBinderSdk.getPropertyLongValue(mObjectId, mId, property);
            mCacheForSort.put(property, v);

            return v;
        }
        return mBinderSdk.getPropertyLongValue(mObjectId, mId, property);
    }

    protected float getPropertyFloatValue(String property, float defaultValue) {
        if (mBinderSdk == null) {
            return defaultValue;
        }

        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(property)) {
                return (float) mCacheForSort.get(property);
            }

            // Unlike the other getters, the value is fetched as a string and parsed. An empty or
            // null string returns defaultValue without caching it, so the next call queries the
            // SDK again.
            String value = mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
            if (StringUtils.isEmpty(value)) {
                return defaultValue;
            }

            // Float.valueOf throws NumberFormatException on non-numeric text; "2.5" gives 2.5f,
            // which is then cached.
            float v = Float.valueOf(value);
            mCacheForSort.put(property, v);

            return v;
        }
        String value = mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }

        return Float.valueOf(value);
    }

    protected String getProperty(String property) {
        if (mBinderSdk == null) {
            return null;
        }

        if (mCacheEnabled) {
            // containsKey is used rather than a null check, so a null the SDK returned is cached
            // and reused like any other value.
            if (mCacheForSort.containsKey(property)) {
                return (String) mCacheForSort.get(property);
            }

            String v = mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
            mCacheForSort.put(property, v);

            return v;
        }
        return mBinderSdk.getPropertyStringValue(mObjectId, mId, property);
    }

    protected boolean getPropertyBoolValue(String property) {
        if (mBinderSdk == null) {
            return false;
        }

        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(property)) {
                return (boolean) mCacheForSort.get(property);
            }

            boolean v = mBinderSdk.getPropertyBoolValue(mObjectId, mId, property);
            mCacheForSort.put(property, v);

            return v;
        }
        return mBinderSdk.getPropertyBoolValue(mObjectId, mId, property);
    }

    protected ArrayList<String> getPropertyStringArrayValue(String property) {
        if (mBinderSdk == null) {
            return null;
        }
        if (mCacheEnabled) {
            if (mCacheForSort.containsKey(property)) {
                return (ArrayList<String>) mCacheForSort.get(property);
            }

            ArrayList<String> v = mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, property);
            mCacheForSort.put(property, v);

            return v;
        }
        return mBinderSdk.getPropertyStringArrayValue(mObjectId, mId, property);
    }


    /**
     * Sends a one-property request tagged with rid so the listener can match its responses.
     * Returns without sending anything when no SDK is set.
     */
    protected void getPropertyValueAsync(String property, String rid, MxBinderSdk.OnResponseListener listener) {
        if (mBinderSdk == null) {
            return;
        }

        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(rid);
        request.setObjectId(mObjectId);
        request.setItemId(mId);

        // The single name is sent as a one-element list under the properties item.
        List<String> properties = Arrays.asList(property);
        request.addDataItem("properties", properties);

        // Progress reports are requested only when a listener exists; a null listener still sends
        // the request.
        if (listener != null) {
            request.setReportProgress(true);
        }

        mBinderSdk.sendRequest(request, listener);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(mId).append('\'');
        sb.append(", mObjectId='").append(mObjectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    protected boolean isCacheEnabled() {
        return mCacheEnabled;
    }

    public void setCacheEnabled(boolean enable) {
        // The cache is cleared on both enabling and disabling, so turning caching back on never
        // returns values read earlier.
        mCacheEnabled = enable;
        mCacheForSort.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison makes instances of different subclasses with the same ids
        // unequal. hashCode below hashes the same two fields, which keeps equals and hashCode
        // consistent.
        if (o == null || getClass() != o.getClass()) return false;

        EntityBase that = (EntityBase) o;

        return new EqualsBuilder()
                .append(mId, that.mId)
                .append(mObjectId, that.mObjectId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(mId)
                .append(mObjectId)
                .toHashCode();
    }

    public boolean isMocked() {
        // True when the item id starts with mock in any letter case; for example, MockItem7
        // lowercases to mockitem7 and matches. An empty or null id returns false before
        // toLowerCase runs.
        return !TextUtils.isEmpty(getId()) && getId().toLowerCase().startsWith("mock");
    }

    @NonNull
    public BinderObject getBinder() {
        // Builds a new BinderObject from the object id on each call; the item id is not carried
        // over.
        return new BinderObject(mObjectId);
    }

    /**
     * OnDownloadListener is used to receive the download events.
     */
    public interface OnDownloadListener {
        /**
         * Log tag for the default callbacks. Every method has a default body, so implementers
         * override only the events they need, and unhandled completions and errors are logged.
         */
        String TAG = "OnDownloadListener";

        /**
         * A callback method for download progress update.
         *
         * @param requestId     The request ID.
         * @param completeBytes the completed length.
         * @param totalBytes    the total length.
         */
        default void onProgressUpdate(String requestId, long completeBytes, long totalBytes) {
        }

        /**
         * A callback method for download complete.
         *
         * @param requestId The request ID.
         * @param filePath  the result of the download.
         */
        default void onComplete(String requestId, String filePath) {
            Log.i(TAG, "onComplete: requestId = {}, result = {}", requestId, filePath);
        }

        /**
         * A callback method for download error.
         *
         * @param requestId    The request ID.
         * @param errorCode    the error code.
         * @param errorMessage the error message.
         */
        default void onError(String requestId, int errorCode, String errorMessage) {
            Log.e(TAG, "onError: requestId = {}, errorCode = {}, errorMessage = {}",
                    requestId, errorCode, errorMessage);
        }
    }
}
