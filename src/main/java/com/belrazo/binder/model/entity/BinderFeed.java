/*
 * Wraps one binder feed entry as a read-through view over properties held by EntityBase, turning
 * each property key into a typed value or into a lightweight entity that carries only an id and an
 * owning object id. Most related-entity getters share one pattern: read an id property, return the
 * cached instance while its id still matches, otherwise build and cache a new one, and clear the
 * cache when the id is empty. A flag chosen at construction switches several getters between
 * reading properties and returning values stored through setters, and those setters work only in
 * offline mode. Two list getters send RETRIEVE_LIST requests through the SDK and fill their
 * returned list from the response listener. FeedReaction converts reaction entries between JSON
 * and a small value object.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderFeed extends EntityBase {
    private static final String TAG = "BinderFeed";

    /**
     * When true, the time, type, board comment and actor getters return locally stored values and
     * their setters are permitted; when false, those getters read properties and the setters throw
     * UnsupportedOperationException.
     */
    private boolean mIsOffline = false;

    /**
     * Read by getTotalProgress to choose how upload progress is reported; it is set only through
     * setConvertStatus and never from properties.
     */
    private int convertStatus = 0;
    private float fileUploadProgress;
    /**
     * Type used in offline mode, kept apart from type so the online cache is never mixed with a
     * locally set value.
     */
    private int offlineType;
    /**
     * Online cache of the type property; zero means not yet read, so a feed whose property really
     * is 0 re-reads it on every call.
     */
    private int type = 0;
    /**
     * In online mode these fields are overwritten from properties on each getter call; in offline
     * mode they hold whatever the setters stored, or 0 if nothing was set.
     */
    private long createdTime;
    private long updatedTime;

    /**
     * Each cached entity below is reused by its getter only while its id matches the current
     * property value, and is replaced or cleared otherwise.
     */
    private BinderMember delegate;
    /**
     * Meet and user binders are cached like the other entities but are scoped by the SDK's current
     * user id instead of this feed's object id.
     */
    private UserBinder meetBinder;
    private UserBinder userBinder;
    private BinderObject binderObject;
    private BinderComment boardComment;
    private BinderPage firstPage;
    private BinderComment pageComment;
    private BinderPositionComment positionComment;
    private BinderResource resource;
    private BinderMember actor;
    private BinderComment todoComment;
    private BinderTodo todo;
    private BinderTodo activityTodo;
    private BinderFolder folder;
    private BinderFile file;
    private SignatureFile signatureFile;
    private SignatureFile originalSignatureFile;
    private BinderSignee signee;
    private BinderFlow flow;
    private BinderFlow activityFlow;
    private BinderComment flowComment;

    private BinderTransaction transaction;
    private BinderTransaction activityTransaction;
    /**
     * Created by the first getEmailAttachments call and reused by every call after it;
     * findResourceById scans it to skip ids that are already present.
     */
    private List<BinderResource> emailAttachments;
    private BinderWorkflow workflow;
    private BinderResource originalResource;

    public BinderFeed() {
        this(false);
    }

    public BinderFeed(boolean isOffline) {
        mIsOffline = isOffline;
    }

    /**
     * Creates an online feed, since the no-argument constructor leaves the offline flag false,
     * addressed by item id and owning object id so that its getters read properties for that pair.
     */
    public static BinderFeed newInstance(@NonNull String id, @NonNull String objectId) {
        BinderFeed feed = new BinderFeed();
        feed.setId(id);
        feed.setObjectId(objectId);
        return feed;
    }

    /**
     * Linear scan of emailAttachments used while filling that list; null entries are skipped, and
     * Objects.equals lets a null id match a resource whose id is null. Returns null when the list
     * is absent, empty or has no match.
     */
    private BinderResource findResourceById(@NonNull String id) {
        if (emailAttachments == null || emailAttachments.isEmpty()) {
            return null;
        }
        for (BinderResource r : emailAttachments) {
            if (r == null) {
                continue;
            }
            if (Objects.equals(r.getId(), id)) {
                return r;
            }
        }
        return null;
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setIsOffline(boolean isOffline) {
        if (mIsOffline != isOffline) {
            mIsOffline = isOffline;
        }
    }

    public long getTimestamp() {
        return super.getPropertyLongValue("timestamp");
    }

    /**
     * get time the feed was initially created at
     */
    public long getCreatedTime() {
        // Online, the property is re-read on every call, so the field only remembers the last
        // value seen; offline, the value stored by setCreatedTime is returned, or 0 if it was
        // never set.
        if (!mIsOffline) {
            createdTime = super.getPropertyLongValue("created_time");
        }

        return createdTime;
    }

    /**
     * set time the feed was initially created at
     */
    public void setCreatedTime(long createdTime) {
        // Setting is rejected online because the getter would overwrite the field from the
        // property on its next call anyway.
        if (mIsOffline) {
            this.createdTime = createdTime;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * get time the feed was last edited at
     */
    public long getUpdatedTime() {
        // Same online and offline split as getCreatedTime, driven by the updated_time property.
        if (!mIsOffline) {
            updatedTime = super.getPropertyLongValue("updated_time");
        }

        return updatedTime;
    }

    /**
     * set time the feed was last edited at
     */
    public void setUpdatedTime(long updatedTime) {
        if (mIsOffline) {
            this.updatedTime = updatedTime;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public int getType() {
        // Offline returns offlineType directly; online reads the type property once and caches it,
        // e.g. a property value of 5 is read on the first call and served from the field on later
        // calls.
        if (mIsOffline) {
            return offlineType;
        } else if (type == 0) {
            type = getPropertyIntValue("type");
        }

        return type;
    }

    public void setType(int type) {
        if (mIsOffline) {
            offlineType = type;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public String getBinderName() {
        return super.getProperty("board_name");
    }

    public boolean isServerFeed() {
        return super.getPropertyBoolValue("is_server_feed");
    }

    public boolean isTodoFeed() {
        return super.getPropertyBoolValue("is_todo_feed");
    }

    /**
     * Depends on getType, so an offline feed is classified by the value passed to setType.
     */
    public boolean isPageComment() {
        return getType() == Constants.BinderFeedType.FEED_PAGES_COMMENT;
    }

    public boolean isPositionCommentFeed() {
        return super.getPropertyBoolValue("is_position_comment");
    }

    public boolean isPositionCommentReplyFeed() {
        return super.getPropertyBoolValue("is_position_comment_reply");
    }

    public BinderComment getBinderComment() {
        // Offline, the field is returned as stored by setBinderComment, possibly null. Online, the
        // board_comment id decides: a matching cached comment is reused, a new id replaces it, and
        // an empty id clears it to null.
        if (!mIsOffline) {
            String id = super.getProperty("board_comment");
            if (!TextUtils.isEmpty(id)) {
                if (boardComment != null) {
                    if (Objects.equals(boardComment.getId(), id)) {
                        return boardComment;
                    }
                }

                boardComment = new BinderComment();
                boardComment.setId(id);
                boardComment.setObjectId(this.mObjectId);
            } else {
                boardComment = null;
            }
        }

        return boardComment;
    }

    public void setBinderComment(BinderComment comment) {
        if (mIsOffline) {
            boardComment = comment;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public int getFileCount() {
        // The narrowing cast keeps only the low 32 bits of the long property.
        return (int) super.getPropertyLongValue("files_count");
    }

    public int getPageCount() {
        return super.getPropertyIntValue("pages_count");
    }

    /**
     * Lazy lookup shared by many getters below: an empty first_page id yields null, an unchanged
     * id returns the cached instance so callers see a stable object, and a changed id builds a
     * fresh page.
     */
    public BinderPage getFirstPage() {
        String id = super.getProperty("first_page");
        if (!TextUtils.isEmpty(id)) {
            if (firstPage != null) {
                if (Objects.equals(firstPage.getId(), id)) {
                    return firstPage;
                }
            }

            firstPage = new BinderPage();
            firstPage.setId(id);
            // The new page takes this feed's object id so it addresses the same binder as the
            // feed.
            firstPage.setObjectId(this.mObjectId);
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public BinderComment getPageComment() {
        // Same lazy lookup as getFirstPage, keyed on page_comment.
        String id = super.getProperty("page_comment");
        if (!TextUtils.isEmpty(id)) {
            if (pageComment != null) {
                if (Objects.equals(pageComment.getId(), id)) {
                    return pageComment;
                }
            }

            pageComment = new BinderComment();
            pageComment.setId(id);
            pageComment.setObjectId(this.mObjectId);
        } else {
            pageComment = null;
        }

        return pageComment;
    }

    public BinderPositionComment getPositionComment() {
        // Same lazy lookup, keyed on page_position_comment and building a position comment.
        String id = super.getProperty("page_position_comment");
        if (!TextUtils.isEmpty(id)) {
            if (positionComment != null) {
                if (Objects.equals(positionComment.getId(), id)) {
                    return positionComment;
                }
            }

            positionComment = new BinderPositionComment();
            positionComment.setId(id);
            positionComment.setObjectId(this.mObjectId);
        } else {
            positionComment = null;
        }

        return positionComment;
    }

    public BinderResource getResource() {
        // Same lazy lookup, keyed on the resource property.
        String id = super.getProperty("resource");
        if (!TextUtils.isEmpty(id)) {
            if (resource != null) {
                if (Objects.equals(resource.getId(), id)) {
                    return resource;
                }
            }

            resource = new BinderResource();
            resource.setId(id);
            resource.setObjectId(this.mObjectId);
        } else {
            resource = null;
        }

        return resource;
    }

    public String getResourceName() {
        // Goes through getResource, so the name comes from the cached resource entity; null when
        // the feed has no resource id.
        BinderResource resource = getResource();
        if (resource != null) {
            return resource.getName();
        }

        return null;
    }

    public BinderResource getOriginalResource() {
        // Same lazy lookup, keyed on original_resource and cached apart from resource.
        String id = super.getProperty("original_resource");
        if (!TextUtils.isEmpty(id)) {
            if (originalResource != null) {
                if (Objects.equals(originalResource.getId(), id)) {
                    return originalResource;
                }
            }

            originalResource = new BinderResource();
            originalResource.setId(id);
            originalResource.setObjectId(this.mObjectId);
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    public int getPageCommentCount() {
        return (int) super.getPropertyLongValue("page_comments_count");
    }

    public String getFileName() {
        // Prefers the name of the linked file entity and falls back to the file_name property only
        // when the feed has no file id. The second getFile call returns the cached instance
        // because the id is unchanged.
        if (getFile() != null) {
            return getFile().getName();
        }

        return super.getProperty("file_name");
    }

    public String getFeedFileName() {
        // Reads the property directly, skipping the file entity lookup that getFileName does.
        return super.getProperty("file_name");
    }

    public String getFeedSignatureFileName() {
        return super.getProperty("signature_name");
    }

    public boolean isEmailFeed() {
        return super.getPropertyBoolValue("is_email_feed");
    }

    public String getEmailSubject() {
        return super.getProperty("email_subject");
    }

    public String getSenderEmail() {
        return super.getProperty("sender_email");
    }

    public String getSenderName() {
        return null;
    }

    public int getEmailAttachmentCount() {
        return (int) super.getPropertyLongValue("email_attachment_files_count");
    }

    public List<BinderResource> getEmailAttachments() {
        // The same list instance is kept across calls and cleared at the start of each, so a list
        // handed out earlier is emptied and refilled by a later call.
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<BinderResource>();
        }
        emailAttachments.clear();

        // Each request gets a fresh random id; the item and object ids address this feed, and the
        // property data item names the list to fetch.
        String strRequestId = UUID.randomUUID().toString();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(strRequestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "email_attachment_files");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                // Only successful responses add entries; on any other response code the list stays
                // empty after the clear above.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<JsonResponseData> list = response.getDatas().datasWithKey("email_attachment_files");
                    if (list != null) {
                        for (JsonResponseData responseData : list) {
                            String id = responseData.stringValueWithKey("id");
                            // Ids already in the list are skipped, so an id repeated within one
                            // response yields a single resource.
                            BinderResource r = findResourceById(id);
                            if (r != null) {
                                continue;
                            }
                            r = new BinderResource();
                            r.setObjectId(mObjectId);
                            r.setId(id);

                            emailAttachments.add(r);
                        }
                    }
                }
            }
        });

        // The list handed back here is the same instance that the listener above adds entries to.
        return emailAttachments;
    }

    public boolean isFavorite() {
        return super.getPropertyBoolValue("is_favorite");
    }

    public long getFavoriteTimestamp() {
        return super.getPropertyLongValue("favorite_timestamp");
    }

    public boolean isMeetFeed() {
        return super.getPropertyBoolValue("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return super.getPropertyBoolValue("is_meet_deleted");
    }

    public String getMeetTopic() {
        return super.getProperty("meet_topic");
    }

    public String getMeetId() {
        return super.getProperty("meet_board_id");
    }

    public String getMeetKey() {
        return super.getProperty("meet_key");
    }

    public int getMeetStatus() {
        return super.getPropertyIntValue("meet_status");
    }

    public int getLastMeetStatus() {
        return super.getPropertyIntValue("meet_last_status");
    }

    public long getMeetScheduledStartTime() {
        return super.getPropertyLongValue("meet_schedule_start_time");
    }

    public long getMeetScheduledEndTime() {
        return super.getPropertyLongValue("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return super.getPropertyLongValue("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getPropertyLongValue("meet_ended_time");
    }

    public BinderMember getActor() {
        // For signature status update feeds whose signature file has finished signing, the file's
        // creator is reported as the actor instead of the actor property.
        if (getType() == Constants.BinderFeedType.FEED_SIGNATURE_STATUS_UPDATE) {
            SignatureFile signatureFile = getSignatureFile();
            if (signatureFile != null && signatureFile.getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_FINISHED) {
                return signatureFile.getCreator();
            }
        }

        String id = null;
        // Online, an empty actor id yields a new member with no id rather than null, and it
        // replaces any cached actor. Offline, the member stored through setActor is returned.
        if (!mIsOffline) {
            id = super.getProperty("actor");
            if (!TextUtils.isEmpty(id)) {
                if (actor != null) {
                    if (Objects.equals(actor.getId(), id)) {
                        return actor;
                    }
                }

                actor = new BinderMember();
                actor.setId(id);
                actor.setObjectId(this.mObjectId);
            } else {
                actor = new BinderMember();
            }
        }

        // Null reaches this point only offline, when no member was stored through setActor; the
        // warnings log the id, the mode and the type to help trace such feeds.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", id);
            Log.w(TAG, "getActor(), mIsOffline={}", mIsOffline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }
        return actor;
    }

    public void setActor(BinderMember actor) {
        if (mIsOffline) {
            this.actor = actor;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public List<BinderMember> getEffectedUsers() {
        // Builds one member per id in the effected_users array, keeping array order; a missing
        // property gives an immutable empty list.
        ArrayList<String> ids = getPropertyStringArrayValue("effected_users");
        if (ids == null) {
            return Collections.emptyList();
        }
        List<BinderMember> members = new ArrayList<BinderMember>(ids.size());
        for (String id : ids) {
            BinderMember effectedUser = new BinderMember(mObjectId, id);
            members.add(effectedUser);
        }

        return members;
    }

    public BinderMember getEffectedUser() {
        // Returns the first affected user, e.g. ids ["u1","u2"] give the member for "u1"; null
        // when there are none.
        List<BinderMember> users = getEffectedUsers();
        if (users == null || users.isEmpty()) {
            return null;
        }
        return users.get(0);
    }

    public BinderComment getTodoComment() {
        String id = super.getProperty("todo_comment");
        if (!TextUtils.isEmpty(id)) {
            if (todoComment != null) {
                if (Objects.equals(todoComment.getId(), id)) {
                    return todoComment;
                }
            }

            todoComment = new BinderComment();
            todoComment.setId(id);
            todoComment.setObjectId(this.mObjectId);
        } else {
            todoComment = null;
        }

        return todoComment;
    }

    public String getFolderName() {
        // Prefers the folder entity's name and falls back to the folder_name property only when
        // there is no folder id.
        BinderFolder folder = getFolder();
        if (folder != null) {
            return folder.getName();
        }

        return super.getProperty("folder_name");
    }

    public int getPinnedFeedContentType() {
        return super.getPropertyIntValue("pinned_content_type");
    }

    public List<BinderFile> getFiles() {
        // A new list is built per call and the files are not cached, so repeated calls give
        // distinct BinderFile objects for the same ids; a missing files property gives an empty
        // list.
        List<BinderFile> files = new ArrayList<BinderFile>();
        ArrayList<String> ids = super.getPropertyStringArrayValue("files");
        if (ids != null) {
            Iterator<String> iterator = ids.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                BinderFile file = new BinderFile();
                file.setId(id);
                file.setObjectId(this.mObjectId);

                files.add(file);
            }
        }

        return files;
    }

    public List<BinderPage> getPages() {
        // A new list is created per call and filled from the response listener; unlike
        // getEmailAttachments there is no de-duplication, and a null data payload is checked
        // before the pages key is read.
        final List<BinderPage> pageList = new ArrayList<BinderPage>();
        String strRequestId = UUID.randomUUID().toString();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(strRequestId);
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "pages");
        mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS && response.getDatas() != null) {
                    List<JsonResponseData> list = response.getDatas().datasWithKey("pages");
                    if (list != null) {
                        for (JsonResponseData responseData : list) {
                            String id = responseData.stringValueWithKey("id");
                            BinderPage page = new BinderPage();
                            page.setId(id);
                            page.setObjectId(mObjectId);

                            pageList.add(page);
                        }
                    }
                }
            }
        });

        return pageList;
    }

    public BinderTodo getTodo() {
        String id = super.getProperty("todo");
        if (!TextUtils.isEmpty(id)) {
            if (todo != null) {
                if (Objects.equals(todo.getId(), id)) {
                    return todo;
                }
            }

            todo = new BinderTodo();
            todo.setId(id);
            todo.setObjectId(this.mObjectId);
        } else {
            todo = null;
        }

        return todo;
    }

    public BinderTodo getActivityTodo() {
        String id = super.getProperty("activity_todo");
        if (!TextUtils.isEmpty(id)) {
            if (activityTodo != null) {
                if (Objects.equals(activityTodo.getId(), id)) {
                    return activityTodo;
                }
            }

            activityTodo = new BinderTodo();
            activityTodo.setId(id);
            activityTodo.setObjectId(this.mObjectId);
        } else {
            activityTodo = null;
        }

        return activityTodo;
    }

    public BinderFolder getFolder() {
        // Same lazy lookup, keyed on folder; getFolderName relies on it.
        String id = super.getProperty("folder");
        if (!TextUtils.isEmpty(id)) {
            if (folder != null) {
                if (Objects.equals(folder.getId(), id)) {
                    return folder;
                }
            }

            folder = new BinderFolder();
            folder.setId(id);
            folder.setObjectId(this.mObjectId);
        } else {
            folder = null;
        }

        return folder;
    }

    public BinderFile getFile() {
        // Same lazy lookup, keyed on file; getFileName relies on it.
        String id = super.getProperty("file");
        if (!TextUtils.isEmpty(id)) {
            if (file != null) {
                if (Objects.equals(file.getId(), id)) {
                    return file;
                }
            }

            file = new BinderFile();
            file.setId(id);
            file.setObjectId(this.mObjectId);
        } else {
            file = null;
        }

        return file;
    }

    /**
     * Gets the signature file instance associated with this feed
     *
     * @return the signature file instance
     */
    public SignatureFile getSignatureFile() {
        // Same lazy lookup, keyed on feed_signature_file; getActor uses it for signature status
        // update feeds.
        String id = super.getProperty("feed_signature_file");
        if (!TextUtils.isEmpty(id)) {
            if (signatureFile != null) {
                if (Objects.equals(signatureFile.getId(), id)) {
                    return signatureFile;
                }
            }

            signatureFile = new SignatureFile();
            signatureFile.setId(id);
            signatureFile.setObjectId(this.mObjectId);
        } else {
            signatureFile = null;
        }

        return signatureFile;
    }

    /**
     * Gets the original signature file instance associated with this feed
     *
     * @return the original signature file instance
     */
    public SignatureFile getOriginalSignatureFile() {
        // Same lazy lookup, keyed on feed_original_signature_file and cached apart from
        // signatureFile.
        String id = super.getProperty("feed_original_signature_file");
        if (!TextUtils.isEmpty(id)) {
            if (originalSignatureFile != null) {
                if (Objects.equals(originalSignatureFile.getId(), id)) {
                    return originalSignatureFile;
                }
            }

            originalSignatureFile = new SignatureFile();
            originalSignatureFile.setId(id);
            originalSignatureFile.setObjectId(this.mObjectId);
        } else {
            originalSignatureFile = null;
        }

        return originalSignatureFile;
    }

    /**
     * Gets the signature file signee instance associated with this feed
     *
     * @return the signee instance
     */
    public BinderSignee getSignee() {
        // Same lazy lookup, keyed on feed_signature_signee.
        String id = super.getProperty("feed_signature_signee");
        if (!TextUtils.isEmpty(id)) {
            if (signee != null) {
                if (Objects.equals(signee.getId(), id)) {
                    return signee;
                }
            }

            signee = new BinderSignee();
            signee.setId(id);
            signee.setObjectId(mObjectId);
        } else {
            signee = null;
        }

        return signee;
    }

    public UserBinder getMeet() {
        // Unlike the other entities here, the meet binder is scoped by the SDK's current user id
        // rather than by this feed's object id.
        String id = super.getProperty("meet");
        if (!TextUtils.isEmpty(id)) {
            if (meetBinder != null) {
                if (Objects.equals(meetBinder.getId(), id)) {
                    return meetBinder;
                }
            }

            meetBinder = new UserBinder();
            meetBinder.setId(id);
            meetBinder.setObjectId(mBinderSdk.getUserId());
        } else {
            meetBinder = null;
        }

        return meetBinder;
    }

    public boolean isSentFromMyself() {
        // False when there is no actor; otherwise defers to the member's own check.
        BinderMember actor = getActor();
        if (actor == null) {
            return false;
        }

        return actor.isMyself();
    }

    public boolean isPinned() {
        return false;
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public BinderObject getBinderObject() {
        // The cache key here is the object id rather than an item id, so the instance is reused
        // while it wraps this feed's object id. An empty object id yields a new BinderObject on
        // every call.
        String binderId = getObjectId();
        if (!TextUtils.isEmpty(binderId)) {
            if (binderObject != null) {
                if (Objects.equals(binderId, binderObject.getObjectId())) {
                    return binderObject;
                }
            }

            binderObject = new BinderObject();
            binderObject.setObjectId(binderId);
        } else {
            binderObject = new BinderObject();
        }
        return binderObject;
    }

    @NonNull
    public UserBinder userBinder() {
        // Never returns null: a non-empty userboard id rebuilds the cached instance only when the
        // id changes, an empty id keeps whatever was built before, and if nothing was built yet a
        // placeholder with an empty id is created once and then reused.
        String id = super.getProperty("userboard");
        if (!TextUtils.isEmpty(id)) {
            if (userBinder == null || !Objects.equals(id, userBinder.getId())) {
                userBinder = new UserBinder(mBinderSdk.getUserId(), id);
            }
        }

        if (userBinder == null) {
            userBinder = new UserBinder(mBinderSdk.getUserId(), "");
        }
        return userBinder;
    }

    public InnerBinder getInnerBinder() {
        // Goes through userBinder, so it always has a receiver even when the feed has no userboard
        // id.
        return userBinder().getInnerBinder();
    }

    public String getActorId() {
        // Calls getId on the actor without a null check, so getActor must yield a member; offline
        // that requires setActor to have stored one.
        return getActor().getId();
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public void setFileUploadProgress(float progress) {
        this.fileUploadProgress = progress;
    }

    /**
     * @return a value between 0 and 100 (included)
     */
    public float getTotalProgress() {
        // Status 10 scales upload progress by 100, e.g. 0.42 becomes 42.0; status 30 reports 100
        // and status 0 reports 0. Any other status takes the default branch and keeps the initial
        // 0.
        float progress = 0;

        switch (convertStatus) {
            case 10:
                progress = fileUploadProgress * 100;
                break;
            case 30:
                progress = 100;
                break;
            case 0:
                progress = 0;
                break;
            default:
                break;
        }

        return progress;
    }

    public int getCallStatus() {
        return (int) super.getPropertyLongValue("call_log_status");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("call_log_start_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("call_log_end_time");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public BinderMember getDelegate() {
        String id = null;

        // Same shape as getActor without the signature case: online, an empty owner_delegate id
        // yields a member with no id; offline, the field is returned unchanged and the warnings
        // below fire when it is null.
        if (!mIsOffline) {
            id = super.getProperty("owner_delegate");
            if (!TextUtils.isEmpty(id)) {
                if (delegate != null) {
                    if (Objects.equals(delegate.getId(), id)) {
                        return delegate;
                    }
                }

                delegate = new BinderMember();
                delegate.setId(id);
                delegate.setObjectId(mObjectId);
            } else {
                delegate = new BinderMember();
            }
        }

        if (delegate == null) {
            Log.w(TAG, "getDelegate(), id={}", id);
            Log.w(TAG, "getDelegate(), mIsOffline={}", mIsOffline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }

        return delegate;
    }

    public long getViewTokenSequence() {
        return super.getPropertyLongValue("view_token_sequence");
    }

    public String getBoardViewTokens() {
        return super.getProperty("view_tokens_token");
    }

    public long getSequence() {
        return super.getPropertyLongValue("feed_sequence");
    }

    public String getCurrentUserId() {
        return super.getProperty("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getProperty("current_user_token");
    }

    public BinderMember getBotUser() {
        // Builds a new member on every call, or returns null when the property is empty; nothing
        // is cached.
        BinderMember user = null;

        String id = super.getProperty("view_token_actor_file_as");
        if (!TextUtils.isEmpty(id)) {
            user = new BinderMember();
            user.setId(id);
            user.setObjectId(mObjectId);
        }

        return user;
    }

    public BinderFlow getFlow() {
        // Builds a new flow on every call, or returns null when the flow id is empty; nothing is
        // cached.
        BinderFlow flow = null;

        String id = super.getProperty("flow");
        if (!TextUtils.isEmpty(id)) {
            flow = new BinderFlow();
            flow.setId(id);
            flow.setObjectId(mObjectId);
        }

        return flow;
    }

    public boolean isFlowReply() {
        return super.getPropertyBoolValue("is_flow_reply");
    }

    public BinderComment getFlowComment() {
        // Offline, the field is returned unchanged; online, the same lazy lookup as the other
        // comments is keyed on flow_comment.
        if (!mIsOffline) {
            String id = super.getProperty("flow_comment");
            if (!TextUtils.isEmpty(id)) {
                if (flowComment != null) {
                    if (Objects.equals(flowComment.getId(), id)) {
                        return flowComment;
                    }
                }

                flowComment = new BinderComment();
                flowComment.setId(id);
                flowComment.setObjectId(this.mObjectId);
            } else {
                flowComment = null;
            }
        }

        return flowComment;
    }

    public List<EntityBase> getAttachedFiles() {
        List<EntityBase> attachedFiles = null;
        int feedType = this.getType();
        if (feedType == 606) {
            BinderReference todoKeyReference = this.getTodoReference();
            if (todoKeyReference != null) {
                attachedFiles = todoKeyReference.getFiles();
            }
        } else if (feedType == 1206) {
            BinderReference eSignKeyReference = this.getESignReference();
            if (eSignKeyReference != null) {
                attachedFiles = eSignKeyReference.getFiles();
            }
        } else if (feedType == 1231) {
            BinderReference keyReference = this.getTransactionReference();
            if (keyReference != null) {
                attachedFiles = keyReference.getFiles();
            }
        }
        return attachedFiles;
    }

    public BinderReference getTodoReference() {
        // Builds a new reference on every call and returns null when the id property is empty; the
        // e-sign and transaction variants below follow the same shape.
        BinderReference reference = null;

        String id = super.getProperty("todo_reference");
        if (!TextUtils.isEmpty(id)) {
            reference = new BinderReference();
            reference.setId(id);
            reference.setObjectId(mObjectId);
        }

        return reference;
    }

    public BinderReference getESignReference() {
        BinderReference reference = null;

        String id = super.getProperty("signature_reference");
        if (!TextUtils.isEmpty(id)) {
            reference = new BinderReference();
            reference.setId(id);
            reference.setObjectId(mObjectId);
        }

        return reference;
    }

    public BinderReference getTransactionReference() {
        BinderReference reference = null;
        String id = super.getProperty("transaction_reference");
        if (!TextUtils.isEmpty(id)) {
            reference = new BinderReference();
            reference.setId(id);
            reference.setObjectId(mObjectId);
        }

        return reference;
    }

    public boolean isSelfSigned() {
        return super.getPropertyBoolValue("feed_is_self_sign");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getPropertyBoolValue("todo_attachment_is_deleted");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getPropertyBoolValue("flow_attachment_is_deleted");
    }

    public long getDueDate() {
        return super.getPropertyLongValue("flow_due_date");
    }

    public long getPreviousBoardDueDate() {
        return super.getPropertyLongValue("previous_board_due_date");
    }

    public long getBoardDueDate() {
        return super.getPropertyLongValue("board_due_date");
    }

    public boolean isESignAttachmentDeleted() {
        return super.getPropertyBoolValue("signature_attachment_is_deleted");
    }

    public boolean isTransactionAttachmentDeleted() {
        return super.getPropertyBoolValue("transaction_attachment_is_deleted");
    }

    public long getTodoDueDate() {
        return super.getPropertyLongValue("todo_due_date");
    }

    public String getMeetRRule() {
        return super.getProperty("meet_rrule");
    }

    /**
     * Gets the flow instance associated with this feed
     *
     * @return the flow instance
     */
    public BinderFlow getActivityFlow() {
        // Same lazy lookup, keyed on feed_activity_flow.
        String id = super.getProperty("feed_activity_flow");
        if (!TextUtils.isEmpty(id)) {
            if (activityFlow != null) {
                if (Objects.equals(activityFlow.getId(), id)) {
                    return activityFlow;
                }
            }

            activityFlow = new BinderFlow();
            activityFlow.setId(id);
            activityFlow.setObjectId(this.mObjectId);
        } else {
            activityFlow = null;
        }

        return activityFlow;
    }

    public BinderTransaction getTransaction() {
        // Built through BinderTransaction.fromBinder with this feed's object id and cached while
        // the transaction id stays the same; an empty id clears it to null.
        String id = super.getProperty("transaction");
        if (!TextUtils.isEmpty(id)) {
            if (transaction != null) {
                if (Objects.equals(transaction.getId(), id)) {
                    return transaction;
                }
            }
            transaction = BinderTransaction.fromBinder(mObjectId, id);
        } else {
            transaction = null;
        }

        return transaction;
    }

    public BinderTransaction getActivityTransaction() {
        // Same lookup as getTransaction, keyed on activity_transaction; getSteps reads from it.
        String id = super.getProperty("activity_transaction");
        if (!TextUtils.isEmpty(id)) {
            if (activityTransaction != null) {
                if (Objects.equals(activityTransaction.getId(), id)) {
                    return activityTransaction;
                }
            }
            activityTransaction = BinderTransaction.fromBinder(mObjectId, id);
        } else {
            activityTransaction = null;
        }

        return activityTransaction;
    }

    public List<BinderTransaction.Step> getLatestSteps() {
        // The list is created only when the first id arrives, so a missing property and an empty
        // array both return null, while ids ["s1","s2"] give two steps in that order.
        List<BinderTransaction.Step> steps = null;
        List<String> ids = super.getPropertyStringArrayValue("transaction_steps");
        if (ids != null) {
            for (String id : ids) {
                // Each step is addressed by this feed's object id and its own step id.
                BinderTransaction.Step step = new BinderTransaction.Step(mObjectId, id);
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(step);
            }
        }
        return steps;
    }

    public List<BinderTransaction.Step> getSteps() {
        // Returns an immutable empty list when there is no activity transaction id, and otherwise
        // delegates to that transaction.
        BinderTransaction binderTransaction = getActivityTransaction();
        if (binderTransaction == null) {
            return Collections.emptyList();
        }
        return binderTransaction.getSteps();
    }

    public String getTransactionTitle() {
        return super.getProperty("title");
    }

    public JSONObject getTransactionDisplayStatus() {
        // An empty property and JSON that fails to parse both give an empty JSONObject, with the
        // parse error logged as a warning, so callers never receive null.
        String status = super.getProperty("display_status");
        try {
            if (!TextUtils.isEmpty(status)) {
                return new JSONObject(status);
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        return new JSONObject();
    }

    public List<BinderTransaction.ActionLog> getStepLogs() {
        // Same lazy list creation as getLatestSteps: null for a missing property or an empty
        // array.
        List<BinderTransaction.ActionLog> logs = null;
        List<String> ids = super.getPropertyStringArrayValue("transaction_step_logs");
        if (ids != null) {
            for (String id : ids) {
                BinderTransaction.ActionLog log = new BinderTransaction.ActionLog(mObjectId, id);
                if (logs == null) {
                    logs = new ArrayList<>();
                }
                logs.add(log);
            }
        }
        return logs;
    }

    public String getMeetRecordUrl() {
        return super.getProperty("session_recording_url");
    }

    public String getMeetRecordName() {
        return super.getProperty("session_recording_name");
    }

    public long getMeetRecordSequence() {
        return super.getPropertyLongValue("session_recording_sequence");
    }

    public boolean isTransactionStatusUpdated() {
        // True only for transaction update feeds whose transaction_status is 10.
        return getType() == Constants.BinderFeedType.FEED_TRANSACTION_UPDATE
                && getTransactionStatus() == 10;
    }

    public boolean isOnlyTransactionStatusUpdated() {
        // A display status with no keys, whether the property is empty, unparsable or an empty
        // object, counts as a status-only update for transaction update feeds.
        if (getType() == Constants.BinderFeedType.FEED_TRANSACTION_UPDATE && getTransactionDisplayStatus().length() == 0) {
            return true;
        }
        return false;
    }

    public int getTransactionStatus() {
        return super.getPropertyIntValue("transaction_status");
    }

    public boolean hasActor() {
        return super.getPropertyBoolValue("has_actor");
    }

    @Nullable
    public BinderWorkflow getWorkflow() {
        // Same lazy lookup, keyed on workflow, with the workflow built from the object id and item
        // id.
        String id = super.getProperty("workflow");
        if (!TextUtils.isEmpty(id)) {
            if (workflow != null) {
                if (Objects.equals(workflow.getId(), id)) {
                    return workflow;
                }
            }
            workflow = new BinderWorkflow(mObjectId, id);
        } else {
            workflow = null;
        }

        return workflow;
    }

    public WorkflowStep getWorkflowStep() {
        // Builds a new step on every call, or returns null when the id is empty;
        // getReassignObjectType relies on it.
        WorkflowStep step = null;

        String id = super.getProperty("workflow_step");
        if (!TextUtils.isEmpty(id)) {
            step = new WorkflowStep(mObjectId, id);
        }

        return step;
    }

    public int getRemovedWorkflowStepsCount() {
        return getPropertyIntValue("deleted_workflow_steps_count");
    }

    public int getTransactionType() {
        return getPropertyIntValue("transaction_type");
    }

    public final long getExpiryDate() {
        return getPropertyLongValue("transaction_expiration_date");
    }

    public boolean isTransactionEditContent() {
        // Same feed type as isTransactionStatusUpdated but with transaction_status 0, so for one
        // feed at most one of the two can be true.
        return getType() == Constants.BinderFeedType.FEED_TRANSACTION_UPDATE
                && getTransactionStatus() == 0;
    }

    public final String getWorkflowUpdateAction() {
        return getProperty("workflow_update_action");
    }

    @Nullable
    public final BinderMember getRequestingUser() {
        // Builds a new member on every call; null when requesting_user is empty.
        String id = getProperty("requesting_user");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new BinderMember(mObjectId, id);
    }

    public final int getRequestingUserStatus() {
        return getPropertyIntValue("requesting_user_status");
    }

    public String getReassignObjectType() {
        // Starts as the empty string, which is what is returned when the object type is
        // transaction or workflow_step but the referenced entity id is missing.
        String type = "";
        String objectType = super.getProperty("reassign_object_type");
        // For transactions, the transaction's type constant picks the label, and any type not
        // listed falls back to "transaction".
        if (TextUtils.equals(objectType, "transaction")) {
            BinderTransaction transaction = getTransaction();
            if (transaction != null) {
                switch(transaction.getType()) {
                    case Constants.TransactionType.TRANSACTION_TYPE_APPROVAL:
                        type = "approval";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_ACKNOWLEDGE:
                        type = "acknowledge";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_FILE_REQUEST:
                        type = "file_request";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_MEET_REQUEST:
                        type = "meet_request";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_FORM_REQUEST:
                        type = "form";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_PDF_FORM:
                        type = "pdf_form";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_LAUNCH_WEB_APP:
                        type = "launch_web_app";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_DECISION:
                        type = "decision";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_INTEGRATION:
                        type = "integration";
                        break;
                    case Constants.TransactionType.TRANSACTION_TYPE_TODO:
                        type = "transaction_todo";
                        break;
                    default:
                        type = "transaction";
                        break;
                }
            }
        } else if (TextUtils.equals(objectType, "workflow_step")) {
            // workflow step base object types use their own numbering
            WorkflowStep step = getWorkflowStep();
            if (step != null) {
                switch(step.getBaseObjectType()) {
                    case 40:
                        type = "approval";
                        break;
                    case 41:
                        type = "acknowledge";
                        break;
                    case 60:
                        type = "todo";
                        break;
                    case 50:
                        type = "signature";
                        break;
                    case 77:
                        type = "pdf_form";
                        break;
                    case 72:
                        type = "launch_web_app";
                        break;
                    case 30:
                        type = "file_request";
                        break;
                    case 31:
                        type = "meet_request";
                        break;
                    case 20:
                        type = "form";
                        break;
                    case 75:
                        type = "decision";
                        break;
                    case 74:
                        type = "transaction_todo";
                        break;
                    case 73:
                        // Type 73 is labelled "integration" only when the base subtype equals one
                        // fixed name, compared ignoring case; any other subtype falls back to
                        // "transaction".
                        if ("Jumio".equalsIgnoreCase(step.getBaseObjectSubType())) {
                            type = "integration";
                        } else {
                            type = "transaction";
                        }
                        break;
                    default:
                        type = "transaction";
                        break;
                }
            }
        } else {
            // Every other object type is returned exactly as the property holds it.
            return objectType;
        }

        return type;
    }

    @Nullable
    public final String getCustomResult() {
        return getProperty("custom_result");
    }

    @NonNull
    public final List<FeedReaction> getReactions() {
        // Parses all_reactions as a JSON array, one FeedReaction per element in array order; an
        // empty property yields an empty list, and malformed JSON is rethrown as an unchecked
        // RuntimeException rather than skipped.
        final List<FeedReaction> reactions = new ArrayList<>();
        final String rawJson = getProperty("all_reactions");
        if (!rawJson.isEmpty()) {
            try {
                final JSONArray jsonArr = new JSONArray(rawJson);
                final int count = jsonArr.length();
                for (int i = 0; i < count; i++) {
                    reactions.add(FeedReaction.fromJson(jsonArr.optJSONObject(i)));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return reactions;
    }

    /**
     * Value object for one reaction; the text field can be reassigned while the actor id and the
     * timestamp are final.
     */
    public static class FeedReaction {
        public String mText;
        public final String mActorUserId;
        public final long   mTimestamp;

        public FeedReaction(@NonNull final String text,
                            @NonNull final String actorUserId,
                            final long timestamp) {
            mText        = text;
            mActorUserId = actorUserId;
            mTimestamp   = timestamp;
        }

        /**
         * Missing keys become empty strings and 0 through the opt accessors, e.g. {"text":"ok"}
         * yields an empty actor id and timestamp 0.
         */
        static FeedReaction fromJson(@NonNull final JSONObject json) {
            return new FeedReaction(json.optString("text"),
                                    json.optString("actor_user_id"),
                                    json.optLong("timestamp"));
        }

        /**
         * Writes the same three keys that fromJson reads, so a reaction round-trips through its
         * string form; a JSONException from put is wrapped as a RuntimeException.
         */
        public String toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.put("text", mText);
                json.put("actor_user_id", mActorUserId);
                json.put("timestamp", mTimestamp);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return json.toString();
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the JSON string, so logging a reaction prints its serialized form.
            return toJson();
        }
    }
}
