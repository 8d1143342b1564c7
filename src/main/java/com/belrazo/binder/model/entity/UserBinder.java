/*
 * Gives one user's view of a binder. It reads named properties through the inherited EntityBase
 * accessors and the mBinderSdk handle, keyed by the object id and item id that this object holds.
 * Most getters read their property on every call. Some keep the value in AtomicReference or boxed
 * fields for good. Eleven meet-related getters cache only while meetCacheEnabled is true, and
 * clearCache resets those eleven plus the session key. Inner-binder data is reached by wrapping
 * getInnerBinderId() in InnerBinder, BinderResource or BinderTag objects, and markAsRead, getTags
 * and retrieveTransactions send requests through mBinderSdk. A Parcel carries only the two ids, so
 * every cache starts empty after unparceling.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBinder extends EntityBase implements Parcelable {

    public UserBinder() {
        super();
    }

    public UserBinder(String binderId, String meetId) {
        super(binderId, meetId);
    }

    /**
     * Reads in the same order that writeToParcel writes: object id first, then item id. Swapping
     * either side would swap the two ids. None of the caches are restored, so every cached getter
     * reads its property again on first use.
     */
    protected UserBinder(Parcel in) {
        setObjectId(in.readString());
        setId(in.readString());
    }

    /**
     * Android requires this Parcelable factory to rebuild instances from a Parcel.
     * createFromParcel defers to the protected Parcel constructor, and newArray only allocates an
     * empty array of the requested size.
     */
    public static final Creator<UserBinder> CREATOR = new Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel in) {
            return new UserBinder(in);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };


    /**
     * get binder id
     *
     * @return
     *
     */
    private AtomicReference<String> binderIdCache = new AtomicReference<>();

    /**
     * Stores board_id in binderIdCache whether or not meetCacheEnabled is set, and clearCache does
     * not reset it. Once a value is cached, from a read or from setBinderId, the property is not
     * read again. A null property value leaves the cache null, so the next call reads board_id
     * again.
     */
    public String getBinderId() {
        String binderId = binderIdCache.get();
        if (binderId == null) {
            binderId = super.getProperty("board_id");
            binderIdCache.set(binderId);
        }
        return binderIdCache.get();
    }

    /**
     * Replaces the cached id without touching the stored property. Later getBinderId and toString
     * calls return this value. Passing null makes the next getBinderId call read board_id again.
     */
    public void setBinderId(String binderId) {
        binderIdCache.set(binderId);
    }

    /**
     * get origin binder id
     *
     * @return
     *
     */
    public String getOriginalBinderId() {
        return super.getProperty("meet_original_board_id");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    /**
     * Meets and scheduled workflows prefer their topic. If isMeet() or isScheduledWorkflow() is
     * true and getMeetTopic() returns a non-empty string, that topic is the name. An empty or null
     * topic falls through to the name property. A binder of neither kind returns the name property
     * directly. The topic may come from meetTopicCache when meet caching is on.
     */
    public String getName() {
        if (isMeet()) {
            String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
        }
        if (isScheduledWorkflow()) {
            String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
        }

        return super.getProperty("name");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    /**
     * get total todo count
     *
     * @return
     */
    public int getTotalTodoCount() {
        // The long property is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
        // getOpenedTodoCount below narrows total_open_todos the same way.
        return (int) super.getPropertyLongValue("total_todos");
    }

    /**
     * get the count of opened todos
     *
     * @return
     */
    public int getOpenedTodoCount() {
        return (int) super.getPropertyLongValue("total_open_todos");
    }

    public int getAssignedToMeTodoCount() {
        BinderObject binderObject = getInnerBinder();
        if (binderObject != null)
            return binderObject.getAssignedToMeTodoCount();
        return 0;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /************************************
     * [Key-Value] cache
     ***********************************/
    private boolean meetCacheEnabled = false;
    /**
     * Reused by getInnerBinder while its object id matches getInnerBinderId(), and replaced
     * otherwise. The meetCacheEnabled flag above it decides whether the meet getters cache.
     * setMeetCacheEnable is the only method that changes that flag.
     */
    private InnerBinder innerBinderCache;

    /**
     * get the time when the latest feed is added to the binder
     *
     * @return
     *
     */
    private AtomicReference<Long> lastFeedTimestampCache = new AtomicReference<>();

    /**
     * With meet caching on, the first call stores last_feed_timestamp, and later calls return that
     * stored value until clearCache or setLastFeedTimestamp changes it. With caching off, the
     * property is read on every call and the cached value is ignored.
     */
    public long getLastFeedTimestamp() {
        if (meetCacheEnabled) {
            Long tmp = lastFeedTimestampCache.get();
            if (tmp == null) {
                tmp = super.getPropertyLongValue("last_feed_timestamp");
                lastFeedTimestampCache.set(tmp);
            }
            return lastFeedTimestampCache.get();
        }
        return super.getPropertyLongValue("last_feed_timestamp");
    }

    /**
     * The value written here is seen through getLastFeedTimestamp only while meet caching is
     * enabled. setMeetCacheEnable clears it, so it must be called after enabling caching to have
     * any effect. Passing null makes the next cached read go back to the property.
     */
    public void setLastFeedTimestamp(Long timestamp) {
        lastFeedTimestampCache.set(timestamp);
    }

    /**
     * check if binder is set as favorite
     *
     * @return
     *
     */
    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    /**
     * get the count of unread feeds
     *
     * @return
     */
    public int getUnreadFeedCount() {
        // An inactive binder reports 0 whatever count is stored. Otherwise feed_unread_count is
        // narrowed from long to int.
        if (isInactivated()) {
            return 0;
        } else {
            return (int) super.getPropertyLongValue("feed_unread_count");
        }
    }

    /**
     * check if binder push notification is off
     *
     * @return true if the push notification level is 20, which means all notifications are disabled
     */
    public boolean isNotificationOff() {
        return getNotificationLevel() == 20;//disable all notifications
    }

    /**
     * Separate from isNotificationOff: this reads a boolean flag directly instead of comparing the
     * push notification level.
     */
    public boolean isSendNotificationOff() {
        return super.getPropertyBoolValue("is_send_notification_off");
    }

    /************************************
     * [Binder Type]
     ***********************************/

    private AtomicReference<Boolean> meetFlagCache = new AtomicReference<>();

    /**
     * Stores is_meet whether or not meetCacheEnabled is set, and clearCache does not reset it.
     * setIsMeet can override the cached value, and setIsMeet(null) makes the next call read the
     * property again. The Boolean is unboxed on return.
     */
    public boolean isMeet() {
        Boolean val = meetFlagCache.get();
        if (val == null) {
            val = super.getPropertyBoolValue("is_meet");
            meetFlagCache.set(val);
        }
        return meetFlagCache.get();
    }

    private AtomicReference<Boolean> aiAssistantCache = new AtomicReference<>();

    /**
     * Each board_type predicate below keeps its own permanent cache of its comparison result. This
     * one is true only when board_type equals 1000. Because the caches are separate, several
     * predicates each read board_type once, and clearCache resets none of them.
     */
    public boolean isAIAssistant() {
        Boolean val = aiAssistantCache.get();
        if (val == null) {
            val = ((super.getPropertyIntValue("board_type")) == 1000);
            aiAssistantCache.set(val);
        }
        return aiAssistantCache.get();
    }

    private AtomicReference<Boolean> workflowCache = new AtomicReference<>();

    /**
     * True only when board_type equals 100. isProjectBinder and getWorkflow both rely on this
     * check.
     */
    public boolean isWorkflow() {
        Boolean val = workflowCache.get();
        if (val == null) {
            val = ((super.getPropertyIntValue("board_type") == 100));
            workflowCache.set(val);
        }
        return workflowCache.get();
    }

    private AtomicReference<Boolean> workflowTemplateCache = new AtomicReference<>();

    /**
     * Same pattern, true only for board_type 200. getWorkflow accepts this kind alongside 100 and
     * 500.
     */
    public boolean isWorkflowTemplate() {
        Boolean val = workflowTemplateCache.get();
        if (val == null) {
            val = ((super
                    .getPropertyIntValue("board_type")) == 200);
            workflowTemplateCache.set(val);
        }
        return workflowTemplateCache.get();
    }

    private AtomicReference<Boolean> scheduledWorkflowCache = new AtomicReference<>();

    /**
     * Same pattern for board_type 500. getName treats this kind like a meet and prefers the topic
     * over the plain name.
     */
    public boolean isScheduledWorkflow() {
        Boolean val = scheduledWorkflowCache.get();
        if (val == null) {
            val = ((super
                    .getPropertyIntValue("board_type")) == 500);
            scheduledWorkflowCache.set(val);
        }
        return scheduledWorkflowCache.get();
    }

    private AtomicReference<Boolean> workflowTemplateFolderCache = new AtomicReference<>();

    /**
     * Same pattern for board_type 700. getWorkflow does not accept this kind, and isProjectBinder
     * does not exclude it.
     */
    public boolean isWorkflowTemplateFolder() {
        Boolean val = workflowTemplateFolderCache.get();
        if (val == null) {
            val = ((super
                    .getPropertyIntValue("board_type")) == 700);
            workflowTemplateFolderCache.set(val);
        }
        return workflowTemplateFolderCache.get();
    }

    @NonNull
    public String getWorkflowTemplateBinderId() {
        return getProperty("workflow_template_board_id");
    }


    public String getWorkflowTemplateName() {
        return getProperty("workflow_template_name");
    }

    /**
     * Overrides the is_meet cache that isMeet, getName and isProjectBinder read. Passing null
     * makes the next isMeet call read the property again.
     */
    public void setIsMeet(Boolean enable) {
        meetFlagCache.set(enable);
    }

    public boolean isRecurringMeet() {
        return super.getPropertyBoolValue("is_recurring_meet");
    }

    /**
     * check if exception meet
     */
    public boolean isExceptionMeet() {
        // is_exception_meet is checked only for recurring meets. A non-recurring binder reports
        // false even if the flag is set.
        if (isRecurringMeet())
            return super.getPropertyBoolValue("is_exception_meet");
        return false;
    }

    /**
     * rrule of the meet
     */
    public String getRRule() {
        return super.getProperty("rrule");
    }

    /**
     * exdate of the meet
     */
    public String getMeetExDate() {
        return super.getProperty("exdate");
    }

    private AtomicReference<Boolean> meetStartedCache = new AtomicReference<>();

    /**
     * Follows the meet cache pattern. With meetCacheEnabled, the first read is stored in
     * meetStartedCache and reused until clearCache. Otherwise is_meet_started is read on every
     * call. A cached false is kept just like a cached true.
     */
    public boolean isMeetStarted() {
        if (meetCacheEnabled) {
            Boolean tmp = meetStartedCache.get();
            if (tmp == null) {
                tmp = super.getPropertyBoolValue("is_meet_started");
                meetStartedCache.set(tmp);
            }
            return meetStartedCache.get();
        }
        return super.getPropertyBoolValue("is_meet_started");
    }

    private AtomicReference<Boolean> meetEndedCache = new AtomicReference<>();

    /**
     * Cached the same way as isMeetStarted. clearCache resets both, so after a clear both flags
     * are read again on next use.
     */
    public boolean isMeetEnded() {
        if (meetCacheEnabled) {
            Boolean tmp = meetEndedCache.get();
            if (tmp == null) {
                tmp = super.getPropertyBoolValue("is_meet_ended");
                meetEndedCache.set(tmp);
            }
            return meetEndedCache.get();
        }
        return super.getPropertyBoolValue("is_meet_ended");
    }

    private AtomicReference<Long> meetStartTimeCache = new AtomicReference<>();

    /**
     * Caches meet_start_time only while meet caching is on. The stored Long is unboxed on return,
     * so callers always get a primitive.
     */
    public long getMeetStartTime() {
        if (meetCacheEnabled) {
            Long tmp = meetStartTimeCache.get();
            if (tmp == null) {
                tmp = super.getPropertyLongValue("meet_start_time");
                meetStartTimeCache.set(tmp);
            }
            return meetStartTimeCache.get();
        }
        return super.getPropertyLongValue("meet_start_time");
    }

    private AtomicReference<Long> meetEndTimeCache = new AtomicReference<>();

    /**
     * Same rule for meet_end_time. Its cache is separate from the start time's, and clearCache
     * resets both.
     */
    public long getMeetEndTime() {
        if (meetCacheEnabled) {
            Long tmp = meetEndTimeCache.get();
            if (tmp == null) {
                tmp = super.getPropertyLongValue("meet_end_time");
                meetEndTimeCache.set(tmp);
            }
            return meetEndTimeCache.get();
        }
        return super.getPropertyLongValue("meet_end_time");
    }

    private AtomicReference<Long> scheduledStartTimeCache = new AtomicReference<>();

    /**
     * The scheduled and actual start times are separate properties with separate caches. A meet
     * can report a scheduled start while getMeetStartTime still returns its own stored value.
     */
    public long getScheduledStartTime() {
        if (meetCacheEnabled) {
            Long tmp = scheduledStartTimeCache.get();
            if (tmp == null) {
                tmp = super.getPropertyLongValue("scheduled_start_time");
                scheduledStartTimeCache.set(tmp);
            }
            return scheduledStartTimeCache.get();
        }

        return super.getPropertyLongValue("scheduled_start_time");
    }

    private AtomicReference<Long> scheduledEndTimeCache = new AtomicReference<>();

    /**
     * Same rule for scheduled_end_time. Off-cache calls read the property every time.
     */
    public long getScheduledEndTime() {
        if (meetCacheEnabled) {
            Long tmp = scheduledEndTimeCache.get();
            if (tmp == null) {
                tmp = super.getPropertyLongValue("scheduled_end_time");
                scheduledEndTimeCache.set(tmp);
            }
            return scheduledEndTimeCache.get();
        }
        return super.getPropertyLongValue("scheduled_end_time");
    }

    private AtomicReference<String> sessionKeyCache = new AtomicReference<>();

    /**
     * Cached whether or not meetCacheEnabled is set, but clearCache does reset it. The first call
     * after clearing reads meet_session_key again. A null property is not kept, so it is read on
     * each call until it has a value.
     */
    public String getSessionKey() {
        String sessionKey = sessionKeyCache.get();
        if (sessionKey == null) {
            sessionKey = super.getProperty("meet_session_key");
            sessionKeyCache.set(sessionKey);
        }
        return sessionKeyCache.get();
    }

    /**
     * @return meet agenda, may be null if not configured
     */
    public String getAgenda() {
        return super.getProperty("meet_agenda");
    }

    /**
     * @return meet url, may be null if not configured
     */
    public String getMeetUrl() {
        return super.getProperty("meet_url");
    }

    /**
     * get the meet record resource
     *
     * @return
     *
     */
    private BinderResource meetRecordResource;

    /**
     * Reads meet_record_resource from the inner binder object through mBinderSdk, not from this
     * item. The cached BinderResource is kept while the resource id matches, rebuilt when the id
     * changes, and set to null when the id is empty. Example: ids A, A, B give the same object
     * twice, then a new one whose object id is the inner binder id.
     */
    public BinderResource getMeetRecordResource() {
        String recordId = getInnerBinderId();
        String resourceId = super.mBinderSdk.getPropertyStringValue(recordId, "",
                "meet_record_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if (meetRecordResource == null || !Objects.equals(meetRecordResource.getId(), resourceId)) {
                meetRecordResource = new BinderResource();
                meetRecordResource.setId(resourceId);
                meetRecordResource.setObjectId(recordId);
            }
        } else {
            meetRecordResource = null;
        }
        return meetRecordResource;
    }

    /**
     * Checks only that the inner binder has a transcription resource id; no BinderResource is
     * built. It reads the same key as getMeetTranscription, so the two agree for the same state.
     */
    public boolean hasTranscription() {
        String recordId = getInnerBinderId();
        String resourceId = super.mBinderSdk.getPropertyStringValue(recordId, "",
                "meet_transcription_resource");
        return !TextUtils.isEmpty(resourceId);
    }

    /**
     * Presence check for meet_summary_resource on the inner binder. It agrees with whether
     * getMeetSummary returns non-null.
     */
    public boolean hasMeetSummary() {
        String recordId = getInnerBinderId();
        String resourceId = super.mBinderSdk.getPropertyStringValue(recordId, "",
                "meet_summary_resource");
        return !TextUtils.isEmpty(resourceId);
    }

    /**
     * Same reuse rule as getMeetRecordResource, applied to meet_summary_resource. The result is
     * null whenever the id is empty.
     */
    @Nullable
    public BinderResource getMeetSummary() {
        String recordId = getInnerBinderId();
        String resourceId = super.mBinderSdk.getPropertyStringValue(recordId, "",
                "meet_summary_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if (meetSummaryResource == null || !Objects.equals(meetSummaryResource.getId(), resourceId)) {
                meetSummaryResource = new BinderResource();
                meetSummaryResource.setId(resourceId);
                meetSummaryResource.setObjectId(recordId);
            }
        } else {
            meetSummaryResource = null;
        }
        return meetSummaryResource;
    }

    /**
     * Holds the last transcription resource that getMeetTranscription built. It is replaced only
     * when the id read from the inner binder changes.
     */
    private BinderResource meetTranscriptionResource;

    @Nullable
    public BinderResource getMeetTranscription() {
        String recordId = getInnerBinderId();
        String resourceId = super.mBinderSdk.getPropertyStringValue(recordId, "",
                "meet_transcription_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if (meetTranscriptionResource == null || !Objects.equals(meetTranscriptionResource.getId(), resourceId)) {
                meetTranscriptionResource = new BinderResource();
                meetTranscriptionResource.setId(resourceId);
                meetTranscriptionResource.setObjectId(recordId);
            }
        } else {
            meetTranscriptionResource = null;
        }
        return meetTranscriptionResource;
    }

    /**
     * Cache for getMeetSummary. It follows the same keep, rebuild or null rule as the other
     * resource fields.
     */
    private BinderResource meetSummaryResource;

    private BinderResource meetVttTranscriptionResource;

    /**
     * Reads its own key, meet_transcription_vtt_resource. This can return null while
     * getMeetTranscription does not, and the reverse.
     */
    @Nullable
    public BinderResource getMeetVTTTranscription() {
        String recordId = getInnerBinderId();
        String resourceId = super.mBinderSdk.getPropertyStringValue(recordId, "",
                "meet_transcription_vtt_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if (meetVttTranscriptionResource == null || !Objects.equals(meetVttTranscriptionResource.getId(), resourceId)) {
                meetVttTranscriptionResource = new BinderResource();
                meetVttTranscriptionResource.setId(resourceId);
                meetVttTranscriptionResource.setObjectId(recordId);
            }
        } else {
            meetVttTranscriptionResource = null;
        }
        return meetVttTranscriptionResource;
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    private AtomicReference<BinderMember> ownerCache = new AtomicReference<>();

    /**
     * The owner comes from the inner binder. With meet caching on, the first result is stored in
     * ownerCache. A null owner is not kept, so the lookup repeats until an owner is found or
     * caching is turned off.
     */
    public BinderMember getOwner() {
        if (meetCacheEnabled) {
            BinderMember tmp = ownerCache.get();
            if (tmp == null) {
                tmp = getInnerBinder().getOwner();
                ownerCache.set(tmp);
            }
            return ownerCache.get();
        }
        return getInnerBinder().getOwner();
    }

    /**
     * get business library flag
     *
     * @return
     *
     */
    public boolean isBusinessLibrary() {
        return super.getPropertyBoolValue("is_business_library");
    }

    private Boolean conversationCache;

    /**
     * The cache sticks only on false. While it is null or true the property is read again, so a
     * conversation binder is re-checked on every call. Once false is read, it is returned without
     * further reads.
     */
    public boolean isConversation() {
        if (conversationCache == null || conversationCache) {
            conversationCache = super.getPropertyBoolValue("isconversation");
        }
        return conversationCache;
    }

    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    private String thumbnailDownloadId;
    /**
     * Listeners waiting on the current thumbnail download. ArraySet ignores a listener added
     * twice, so each one is called once per event.
     */
    private final ArraySet<EntityBase.OnDownloadListener> downloadListeners = new ArraySet<>();
    /**
     * The single adapter passed to the SDK for thumbnail downloads. It forwards each callback to
     * every registered listener. Copying the set before iterating lets a listener add or remove
     * listeners during the callback without a ConcurrentModificationException.
     */
    private final OnDownloadListener downloadListener = new OnDownloadListener() {
        @Override
        public void onComplete(String requestId, String path) {
            List<OnDownloadListener> listeners = new ArrayList<>(downloadListeners);
            for (OnDownloadListener listener : listeners) {
                listener.onComplete(requestId, path);
            }
        }

        @Override
        public void onError(String requestId, int errorCode, String errorMsg) {
            List<OnDownloadListener> listeners = new ArrayList<>(downloadListeners);
            for (OnDownloadListener listener : listeners) {
                listener.onError(requestId, errorCode, errorMsg);
            }
        }

        @Override
        public void onProgressUpdate(String requestId, long completeSize, long totalSize) {
            List<OnDownloadListener> listeners = new ArrayList<>(downloadListeners);
            for (OnDownloadListener listener : listeners) {
                listener.onProgressUpdate(requestId, completeSize, totalSize);
            }
        }
    };

    /**
     * Every caller's listener joins downloadListeners. Only the first call made while no download
     * is pending starts one, tagged with a fresh UUID in thumbnailDownloadId. Later calls before
     * completion wait on that same request. When the response reports the request done, the id is
     * cleared and all listeners are dropped, so the next call starts a new download.
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        downloadListeners.add(listener);

        if (TextUtils.isEmpty(thumbnailDownloadId)) {
            thumbnailDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("cover_path", thumbnailDownloadId, new DownloadAdapter("cover_path", downloadListener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    // The adapter handles the response first, and only then does the cleanup run.
                    // The listener set is therefore still filled while that handling runs.
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        thumbnailDownloadId = null;
                        downloadListeners.clear();
                    }
                }
            });
        }
    }

    public boolean hasBanner() {
        return super.getPropertyBoolValue("has_banner");
    }

    public String getBannerPath() {
        return super.getProperty("banner_path");
    }

    private String bannerDownloadId;

    /**
     * Only one banner download is tracked at a time. The listener goes to the adapter of the
     * request started here. A call made while bannerDownloadId is set starts nothing and does not
     * attach its listener. The id is cleared once the response reports the request done.
     */
    public void downloadBannerPath(OnDownloadListener listener) {
        if (TextUtils.isEmpty(bannerDownloadId)) {
            bannerDownloadId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("banner_path", bannerDownloadId, new DownloadAdapter("banner_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        bannerDownloadId = null;
                    }
                }
            });
        }
    }

    /**
     * get the latest access time
     *
     * @return
     *
     */
    public long getLastAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    /**
     * get the access type for this binder
     */
    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public boolean hasCover() {
        return super.getPropertyBoolValue("has_cover");
    }

    /**
     * get binder member count
     */
    private AtomicReference<Integer> memberCountCache = new AtomicReference<>();

    /**
     * Cached like the other meet fields. total_members is narrowed to int before caching, so the
     * cached Integer already holds the narrowed value.
     */
    public int getMemberCount() {
        if (meetCacheEnabled) {
            Integer tmp = memberCountCache.get();
            if (tmp == null) {
                tmp = (int) super.getPropertyLongValue("total_members");
                memberCountCache.set(tmp);
            }
            return memberCountCache.get();
        }
        return (int) super.getPropertyLongValue("total_members");
    }

    /**
     * get binder page count
     *
     * @return
     */
    public int getPageCount() {
        return (int) super.getPropertyLongValue("total_pages");
    }

    /**
     * the meet is JBH meet
     *
     * @return
     */
    public boolean isJBHEnabled() {
        return super.getPropertyBoolValue("is_jbh_meet");
    }

    /**
     * get title of a meet
     */
    private AtomicReference<String> meetTopicCache = new AtomicReference<>();

    /**
     * With meet caching on, a non-null topic is kept until clearCache. getName calls this for
     * meets and scheduled workflows.
     */
    public String getMeetTopic() {
        if (meetCacheEnabled) {
            String tmp = meetTopicCache.get();
            if (tmp == null) {
                tmp = super.getProperty("meet_topic");
                meetTopicCache.set(tmp);
            }
            return meetTopicCache.get();
        }
        return super.getProperty("meet_topic");
    }

    /**
     * get inner binder of a virtualBinder
     *
     * @return
     *
     */
    @NonNull
    public InnerBinder getInnerBinder() {
        // Returns the cached InnerBinder while its object id equals getInnerBinderId(); otherwise
        // it builds a new one bound to the new id. With an empty or null id, each call creates a
        // fresh InnerBinder with no object id and replaces the cache. That is how a non-null
        // result is kept even without an inner binder.
        String innerBinderId = getInnerBinderId();
        if (!TextUtils.isEmpty(innerBinderId)) {
            if (innerBinderCache == null || !innerBinderId.equals(innerBinderCache.getObjectId())) {
                innerBinderCache = new InnerBinder();
                innerBinderCache.setObjectId(innerBinderId);
            }
        } else {
            innerBinderCache = new InnerBinder();
        }
        return innerBinderCache;
    }

    /**
     * the binder category
     */
    private UserCategory category;

    /**
     * The category is rebuilt when the category property changes and set to null when it is empty.
     * The UserCategory gets this binder's own object id, not the inner binder id that the meet
     * resources use.
     */
    public UserCategory getCategory() {
        String categoryId = super.getProperty("category");
        if (!TextUtils.isEmpty(categoryId)) {
            if (category == null || !Objects.equals(category.getId(), categoryId)) {
                category = new UserCategory();
                category.setId(categoryId);
                category.setObjectId(super.mObjectId);
            }
        } else {
            category = null;
        }

        return category;
    }

    /**
     * mark this to read
     */
    public void markAsRead(Interactor.Callback<Void> callback) {
        // Clears the badge without keeping the unread feed timestamp.
        markAsRead(false, callback);
    }

    /**
     * Org public binders are handed to OrgPublicBinder, which takes over the request and the
     * callback; nothing is sent from here. Otherwise one USER_CLEAR_USERBOARD_UNREAD_BADGE request
     * is sent for this item id, with keepFeedReadMark sent as keep_unread_feed_timestamp. The
     * callback may be null. Success calls onCompleted(null), and any other code type calls onError
     * with the server's code and description.
     */
    public void markAsRead(boolean keepFeedReadMark, final Interactor.Callback<Void> callback) {
        if (isOrgPublicBinder()) {// is com.belrazo.binder.model.entity.OrgPublicBinder
            OrgPublicBinder orgPublicBinder = OrgPublicBinder.fromUserBinder(this);
            orgPublicBinder.markAsRead(keepFeedReadMark, callback);
            return;
        }

        JsonRequest req = new JsonRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(super.mObjectId);
        req.addDataItem("userboard_id", super.mId);
        req.addDataItem("keep_unread_feed_timestamp", keepFeedReadMark);

        Log.d("UserBinder", "markAsRead(), req={}", req);
        super.mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String sessionKey) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * check if the meet is created from UC meet
     *
     * @return
     */
    public boolean isUCMeet() {
        // True when any tag named API_MXCallFlag has the value "true", the string that
        // Boolean.TRUE.toString() produces. Null tags are skipped. hasCallFlag differs by ignoring
        // the value.
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_MXCallFlag".equals(tag.getName())
                        && Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the long value of the first API_REOPEN tag. It returns 0 when no such tag is found
     * or the list is null.
     */
    public long getReopenTime() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_REOPEN".equals(tag.getName())) {
                    return tag.getLongValue();
                }
            }
        }
        return 0;
    }

    /**
     * check if the meet has call flag tag
     *
     * @return
     */
    public boolean hasCallFlag() {
        // Presence check only: any tag with this name counts, whatever its value.
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_MXCallFlag".equals(tag.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * check if the host video on tag on
     *
     * @return
     */

    public boolean hasHostVideoOn() {
        // Matches the name first and only then compares the value with "1". A tag with another
        // value does not end the loop, so a later duplicate whose value is "1" still gives true.
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_host_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan for API_participant_video_on. The first match whose value is "1" returns true.
     */
    public boolean hasParticipantVideoOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_participant_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan for API_mute_participants_upon_entry. Only the value "1" counts.
     */
    public boolean hasHostMuteParticipantOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_mute_participants_upon_entry".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan for API_sdk_hide_recording_ctrl. True hides nothing by itself; callers decide what
     * to do with it.
     */
    public boolean isMeetDisableRecordingCtrl() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_sdk_hide_recording_ctrl".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan for API_all_video_on. It returns false when no tag has the value "1".
     */
    public boolean hasAllVideoOn() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_all_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the tags of the inner binder
     *
     * @return
     */
    public List<BinderTag> getTags() {
        // Sends a RETRIEVE_LIST request for the tags property of the inner binder. The response
        // listener adds one BinderTag per returned item, carrying the item id and the inner binder
        // id as object id. Items are added only when the response reports success and holds a tags
        // list. The method returns the ArrayList created at its start, so the result is never
        // null.
        List<BinderTag> tags = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String innerBoardId = getInnerBinderId();
        req.setObjectId(innerBoardId);
        req.addDataItem("property", "tags");

        super.mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String s) {
                if (jsonResponse.isRequestSuccess()) {
                    JsonResponseData resp = jsonResponse.getDatas();
                    if (resp != null) {
                        List<JsonResponseData> items = resp.datasWithKey("tags");
                        if (items != null) {
                            for (JsonResponseData item : items) {
                                BinderTag tag = new BinderTag();
                                tag.setId(item.stringValueWithKey("id"));
                                tag.setObjectId(innerBoardId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });

        return tags;
    }

    /**
     * get restricted flag
     *
     * @return
     *
     */
    public boolean isRestricted() {
        return super.getPropertyBoolValue("is_restricted");
    }

    /**
     * get external flag
     *
     * @return
     *
     */
    public boolean isExternal() {
        return super.getPropertyBoolValue("is_external");
    }

    /**
     * get total signatures
     *
     * @return
     *
     */
    public long getTotalSignaturesCount() {
        return super.getPropertyLongValue("board_total_signatures");
    }

    /**
     * get waiting signatures
     *
     * @return
     *
     */
    public long getWaitingSignaturesCount() {
        return super.getPropertyLongValue("user_board_waiting_signatures");
    }

    /**
     * whether it's anonymous binder or not
     *
     * @return
     *
     */
    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    /**
     * Get the inner binder id
     *
     * @return
     *
     */
    private AtomicReference<String> innerBinderIdCache = new AtomicReference<>();

    /**
     * Cached for good whether or not meetCacheEnabled is set, and clearCache does not reset it.
     * getInnerBinder, the meet resource getters, getTags, retrieveTransactions and getWorkflow all
     * go through it, so setInnerBinderId redirects every one of them.
     */
    public String getInnerBinderId() {
        String innerBinderId = innerBinderIdCache.get();
        if (innerBinderId == null) {
            innerBinderId = super.getProperty("inner_board_id");
            innerBinderIdCache.set(innerBinderId);
        }
        return innerBinderIdCache.get();
    }

    /**
     * Replaces the cached inner binder id. getInnerBinder then builds a new InnerBinder for the
     * new id on its next call.
     */
    public void setInnerBinderId(String innerBinderId) {
        innerBinderIdCache.set(innerBinderId);
    }

    /**
     * Get the Original Recurring Meet binder
     *
     * @return
     *
     */

    public UserBinder getOriginalRecurringMeet() {
        // Builds a lightweight UserBinder that shares this object id, with
        // original_recurrent_meet_userboard as its item id. No request is made, and none of this
        // binder's caches are copied.
        UserBinder recurr = new UserBinder();
        recurr.setObjectId(this.getObjectId());
        recurr.setId(super.getProperty("original_recurrent_meet_userboard"));
        return recurr;
    }

    public int getNotificationLevel() {
        return super.getPropertyIntValue("push_notification_level");
    }

    public boolean hasNotificationLevel() {
        return super.getPropertyBoolValue("has_push_notification_level");
    }

    private AtomicReference<List<BinderMember>> meetMembersCache = new AtomicReference<>();

    /**
     * With meet caching on, the member list from the inner binder is stored and the same list
     * instance is returned until clearCache. With caching off, a new lookup is made each call.
     */
    public List<BinderMember> getMeetMembers() {
        if (meetCacheEnabled) {
            List<BinderMember> tmp = meetMembersCache.get();
            if (tmp == null) {
                tmp = getInnerBinder().getMembers(true);
                meetMembersCache.set(tmp);
            }
            return meetMembersCache.get();
        }
        return getInnerBinder().getMembers(true);
    }

    /**
     * Enables or disables caching of meet data. The cached data is cleared in either case.
     *
     * @param enable true to enable caching
     */
    public void setMeetCacheEnable(boolean enable) {
        // Clears the caches whichever way the flag is set. Values cached under the old setting are
        // never served under the new one. It also wipes any timestamp already stored by
        // setLastFeedTimestamp.
        meetCacheEnabled = enable;
        clearCache();
    }

    public boolean isOrgPublicBinder() {
        return super.getPropertyBoolValue("is_org_public_board");
    }

    public boolean isInbox() {
        return super.getPropertyBoolValue("is_inbox");
    }

    private Boolean relationCache;

    /**
     * The opposite of isConversation: a true result sticks, while a null or false cache is read
     * again on every call.
     */
    public boolean isRelation() {
        if (relationCache == null || !relationCache) {
            relationCache = super.getPropertyBoolValue("is_relation");
        }
        return relationCache;
    }

    public boolean isInactivated() {
        return super.getPropertyBoolValue("is_inactive");
    }

    /**
     * True only when all ten predicates are false. The && chain stops at the first true one, so
     * the later predicates, and the caches they would fill, are not touched on that call.
     */
    public boolean isProjectBinder() {
        //except that, all should return true
        return !isACD() && !isConversation() && !isInbox() && !isMeet() && !isRelation() && !isSR() && !isSubscription() && !isTransaction() && !isWorkflow() && !isWorkflowTemplate();
    }

    /**
     * Get the transactions of the inner binder.
     */
    public List<UserBinderTransaction> retrieveTransactions() {
        // Sends RETRIEVE_LIST for the transactions property of the inner binder. The response
        // listener wraps each returned id with UserBinderTransaction.create bound to this binder.
        // The ArraySet drops duplicates, and the returned ArrayList is a copy of the set when the
        // method returns. Failures are logged, not reported, and the set stays empty.
        final String TAG = UserBinder.class.getSimpleName();
        final ArraySet<UserBinderTransaction> transactions = new ArraySet<>();
        String objectId = getInnerBinderId();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addDataItem("property", "transactions");
        Log.d(TAG, "retrieveTransactions, req={}", req);
        super.mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            // Returns an empty collection when the payload is null or has no transactions list.
            private Collection<UserBinderTransaction> parseTransactions(JsonResponseData resp) {
                Collection<UserBinderTransaction> collection = new ArrayList<>();
                if (resp != null) {
                    List<JsonResponseData> items = resp.datasWithKey("transactions");
                    if (items != null) {
                        for (JsonResponseData item : items) {
                            String txnId = item.stringValueWithKey("id");
                            UserBinderTransaction transaction = UserBinderTransaction.create(UserBinder.this, txnId);
                            collection.add(transaction);
                        }
                    }
                }
                return collection;
            }

            @Override
            public void onResponse(JsonResponse res, String s) {
                if (res.isRequestSuccess()) {
                    JsonResponseData resp = res.getDatas();
                    transactions.addAll(parseTransactions(resp));
                    Log.d(TAG, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    Log.w(TAG, "retrieveTransactions failed, code={}, msg={}",
                            res.getErrorCode(), res.getErrorDescription());
                }
            }
        });
        return new ArrayList<>(transactions);
    }

    /**
     * Resets twelve caches: the eleven gated by meetCacheEnabled, plus the session key. Binder id,
     * inner binder id, is_meet, the board_type predicates and the boxed Boolean and Integer fields
     * keep their values.
     */
    public void clearCache() {
        lastFeedTimestampCache.set(null);
        meetTopicCache.set(null);
        meetStartedCache.set(null);
        meetEndedCache.set(null);
        meetStartTimeCache.set(null);
        meetEndTimeCache.set(null);
        scheduledStartTimeCache.set(null);
        scheduledEndTimeCache.set(null);
        ownerCache.set(null);
        sessionKeyCache.set(null);
        memberCountCache.set(null);
        meetMembersCache.set(null);
    }

    private Boolean localCache;

    /**
     * Read once and kept for the life of this object; clearCache does not reset it. isTransaction,
     * getSocialType, isACD, isSR and isSubscription below follow the same rule.
     */
    public boolean isLocal() {
        if (localCache == null) {
            localCache = super.getPropertyBoolValue("is_local");
        }
        return localCache;
    }

    private Boolean transactionCache;

    /**
     * Kept after the first read. isProjectBinder reaches this only if every predicate before it in
     * its chain is false.
     */
    public boolean isTransaction() {
        if (transactionCache == null) {
            transactionCache = super.getPropertyBoolValue("is_transaction");
        }
        return transactionCache;
    }

    public long getInactiveTime() {
        return super.getPropertyLongValue("inactive_time");
    }

    public String getTimezone() {
        return super.getProperty("meet_timezone");
    }

    private Integer socialTypeCache;

    /**
     * The property is stored once as an Integer and unboxed on each return.
     */
    public int getSocialType() {
        if (socialTypeCache == null) {
            socialTypeCache = super.getPropertyIntValue("social_type");
        }
        return socialTypeCache;
    }

    public long getRoutingStatus() {
        //Long type
        return super.getPropertyLongValue("acd_sr_status");
    }

    private Boolean acdCache;

    /**
     * Kept after the first read. isProjectBinder checks this first, so that call always fills this
     * cache.
     */
    public boolean isACD() {
        if (acdCache == null) {
            acdCache = super.getPropertyBoolValue("is_acd");
        }
        return acdCache;
    }

    private Boolean srCache;

    public boolean isSR() {
        if (srCache == null) {
            srCache = super.getPropertyBoolValue("is_sr");
        }
        return srCache;
    }

    /**
     * Read as an int and widened to long, so it never exceeds the int range.
     */
    public long getACDChannelSequence() {
        return super.getPropertyIntValue("routing_channel");
    }

    private Boolean subscriptionCache;

    public boolean isSubscription() {
        if (subscriptionCache == null) {
            subscriptionCache = super.getPropertyBoolValue("is_subscription");
        }
        return subscriptionCache;
    }

    public String getMeetPassword() {
        return super.getProperty("password");
    }

    /**
     * Unlike the flag checks above, the first tag with this name decides. Its value must equal
     * "1"; any other value returns false, even if a later duplicate says "1".
     */
    public boolean isSuspended() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getName())) {
                    return tag.getValue().equals("1");
                }
            }
        }
        return false;
    }

    /**
     * Presence check: a tag named API_Is_ACD_Leave_Message makes this true whatever its value.
     */
    public boolean isACDLeaveMessageBinder() {
        List<BinderTag> tags = getTags();
        if (tags != null) {
            for (BinderTag tag : tags) {
                if (tag == null) continue;
                if ("API_Is_ACD_Leave_Message".equals(tag.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Calls getBinderId, so printing this object can trigger a board_id read and fill
        // binderIdCache.
        return "UserBinder{" +
            "mItemId='" + mId + '\'' +
            ", mObjectId='" + mObjectId + '\'' +
            ", mBinderId='" + getBinderId() + '\'' +
            '}';
    }

    /**
     * Expects JSON shaped like {"numbers":[{"number":..,"location":..,"is_default":..}]}. Example:
     * one entry with number and location but no is_default gives one PhoneNumberInfo with
     * is_default false. An empty property returns null. A JSONException, such as a missing numbers
     * array or number field, is logged and returns null for the whole list.
     */
    public List<PhoneNumberInfo> getMeetTelConf() {
        String tele = super.getProperty("telephone_conf");
        if (TextUtils.isEmpty(tele)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(tele);
            List<PhoneNumberInfo> list = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("numbers");
            for (int i = 0; i < jsonArray.length(); i++) {
                PhoneNumberInfo info = new PhoneNumberInfo();
                JSONObject numberJson = jsonArray.optJSONObject(i);
                info.setIs_default(numberJson.optBoolean("is_default"));
                info.setLocation(numberJson.optString("location"));
                info.setNumber(numberJson.getString("number"));
                list.add(info);
            }
            return list;
        } catch (JSONException e) {
            Log.w("UserBinder", "", e);
        }
        return null;
    }

    public long getFirstUnreadFeedTime() {
        return super.getPropertyLongValue("first_unread_feed_timestamp");
    }

    public String getActionItemType() {
        return super.getProperty("item_type");
    }

    public String getActionItemId() {
        return super.getProperty("item_id");
    }

    public long getActionItemEnabledTime() {
        return super.getPropertyLongValue("enabled_time");
    }

    public long getActionItemSequence() {
        return super.getPropertyLongValue("feed_sequence");
    }

    /**
     * check if the meet has reminder interval or not
     *
     * @return
     */
    public boolean hasMeetReminderInterval() {
        return super.getPropertyBoolValue("has_meet_reminder_interval");
    }

    /**
     * get meet reminder interval
     *
     * @return -1: means not set the reminder
     */
    public long getMeetReminderInterval() {
        // Example: when has_meet_reminder_interval is false, the method returns -1 without reading
        // meet_reminder_interval.
        if (hasMeetReminderInterval())
            return super.getPropertyLongValue("meet_reminder_interval");

        return -1;
    }

    /**
     * check if the user has reminder interval or not
     *
     * @return
     */
    public boolean hasUserReminderInterval() {
        return super.getPropertyBoolValue("has_user_reminder_interval");
    }

    /**
     * get user reminder interval
     *
     * @return -1: means not set the reminder
     */
    public long getUserReminderInterval() {
        // Same guard for the user's own interval. It returns -1 when has_user_reminder_interval is
        // false.
        if (hasUserReminderInterval())
            return super.getPropertyLongValue("user_reminder_interval");

        return -1;
    }

    /**
     * get reminder interval, preferring the user's over the meet's
     *
     * @return -1: means not set the reminder
     */
    public long getReminderInterval() {
        // The user interval wins over the meet interval, and -1 is returned only if neither flag
        // is set. Example: user flag false and meet flag true with interval 15 gives 15. With both
        // flags true, the user's value is returned and the meet's is not read.
        long reminderInterval;
        if (hasUserReminderInterval()) {
            reminderInterval = getUserReminderInterval();
        } else if (hasMeetReminderInterval()) {
            reminderInterval = getMeetReminderInterval();
        } else {
            reminderInterval = -1;
        }

        return reminderInterval;
    }

    /**
     * check if the meet was dismissed
     *
     * @return
     */
    public boolean hasDismissTime() {
        return super.getPropertyBoolValue("has_dismissed_time");
    }

    /**
     * get dismiss time
     *
     * @return
     */
    public long getDismissTime() {
        return super.getPropertyLongValue("dismissed_time");
    }

    public long getLastModifiedTime() {
        return super.getPropertyLongValue("last_modified_time");
    }

    /**
     * get the RSVP status of a meet
     *
     * @return
     */
    public int getRSVPStatus() {
        return super.getPropertyIntValue("rsvp_status");
    }

    /**
     * get the RSVP status of a meet
     *
     * @param rsvp_default False is to keep this function same as getRSVPStatus(). True is to return the RSVP status
     *                     that ignores dismissal.
     * @return
     */
    public int getRSVPStatus(boolean rsvp_default) {
        // True switches to rsvp_status_ignore_dismiss. False falls back to the plain rsvp_status
        // read.
        if (rsvp_default) {
            return super.getPropertyIntValue("rsvp_status_ignore_dismiss");
        }
        return getRSVPStatus();
    }

    /**
     * check if the is_host_joined flag is set or not
     *
     * @return true, if the host do joined the meet
     * false, if the host didn't join the meet
     *
     */
    public boolean isHostJoined() {
        return super.getPropertyBoolValue("is_host_joined");
    }

    /**
     * Get original session key
     *
     * @return
     */
    public String getOriginalSessionKey() {
        return super.getProperty("original_session_key");
    }

    /**
     * Get workflow information, only used for workflow binder
     *
     * @return
     */
    @Nullable
    public BinderWorkflow getWorkflow() {
        // Only workflow, workflow template and scheduled workflow binders, board_type 100, 200 and
        // 500, can return a workflow. A BinderWorkflow is built from the inner binder id and the
        // raw workflow string when that string is non-empty. Every other case returns null.
        if (isWorkflow() || isWorkflowTemplate() || isScheduledWorkflow()) {
            String workflow = getProperty("workflow");
            if (!TextUtils.isEmpty(workflow)) {
                return new BinderWorkflow(getInnerBinderId(), workflow);
            }
        }

        return null;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * check if the meet is external meet
     *
     * @return
     */
    public boolean isExternalMeet() {
        return super.getPropertyBoolValue("is_external_meet");
    }

    /**
     * payload key is_private
     */
    public boolean isPrivateMeet() {
        return super.getPropertyBoolValue("is_private");
    }

    public boolean isPasswordMeet() {
        return super.getPropertyBoolValue("is_password_protected");
    }

    /**
     * Reads the same is_password_protected property as isPasswordMeet, so the two always agree.
     */
    public boolean isPasswordMeetForOrg() {
        return super.getPropertyBoolValue("is_password_protected");
    }

    /**
     * get enable_waiting_room
     */

    public boolean isWaitingRoomEnabled() {
        return super.getPropertyBoolValue("enable_waiting_room");
    }

    /**
     * get the audience for which the waiting room function is applied
     */
    public int getWaitingRoomAudience() {
        return super.getPropertyIntValue("waiting_room_audience");
    }

    /**
     * check if someone is in the waiting room
     *
     * @return
     */
    public boolean isMeetHasParticipants() {
        return super.getPropertyBoolValue("has_participants");
    }

    /**
     * get meet vendor service type
     *
     * @return
     */
    public int getVendorServiceType() {
        return super.getPropertyIntValue("vendor_service_type");
    }

    /**
     * get vendor start meet url
     *
     * @return
     */
    public String getVendorStartMeetUrl() {
        return super.getProperty("vendor_start_meet_url");
    }

    /**
     * get vendor join meet url
     *
     * @return
     */
    public String getVendorJoinMeetUrl() {
        return super.getProperty("vendor_join_meet_url");
    }

    /**
     * get vendor meet id
     *
     * @return
     */
    public String getVendorMeetId() {
        return super.getProperty("vendor_meet_id");
    }

    /**
     * get vendor meet owner
     *
     * @return
     */
    public String getVendorOwner() {
        return super.getProperty("vendor_service_owner");
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel carries only two strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: object id, then item id. Caches and
        // listeners are not written.
        dest.writeString(mObjectId);
        dest.writeString(mId);
    }

    /**
     * check if the meet/transaction was archived, which means the virtualBinder was archived manually.
     *
     * @return
     */
    public boolean isManualArchived() {
        return super.getPropertyBoolValue("is_archive");
    }

    /**
     * Get clients and teams.
     */
    @Nullable
    public String getClientsAndTeams() {
        return super.getProperty("clients_and_teams");
    }

    /**
     * Get meet statistics.
     */
    public String getMeetEndState() {
        return super.getProperty("meet_statistics");
    }

    /**
     * Get the archive time.
     */
    public long getArchivedTime() {
        return super.getPropertyLongValue("archived_time");
    }

    /**
     * Get meet offline location
     */
    public String getMeetOfflineLocation() {
        return super.getProperty("location");
    }

    /**
     * check if the meet is offline meet
     *
     * @return
     */
    public boolean isOfflineMeet() {
        // Offline meets are told apart only by a vendor service type of 2.
        return getVendorServiceType() == 2;
    }

    /**
     * get the vendor occurrence id of the meet
     *
     * @return
     */
    public String getMeetVendorOccurrenceId() {
        return super.getProperty("vendor_occurrence_id");
    }
}
