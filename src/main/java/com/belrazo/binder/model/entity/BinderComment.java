package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.UUID;

/**
 * In offline mode, the created and updated times, media flag, media path and duration are held
 * locally and their setters work. Online, the getters read them from properties on every call and
 * the setters throw.
 */
public class BinderComment extends EntityBase {

    /* values read from the server unless in offline mode, where they are set locally */
    private long createdTime;
    private long updatedTime;
    private boolean hasMedia;
    private String mediaPath;
    private long mediaDuration;
    private boolean offline;

    /* cached commenter, page and the id of the pending media request */
    private BinderMember commenter;
    private BinderPage page;
    private String pendingMediaRequest;

    public BinderComment() {
        this(false);
    }

    public BinderComment(boolean isOffline) {
        this.offline = isOffline;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * The method is to set comment entity to be offline mode or not.
     *
     * @param isOffline the boolean value to determine the comment is offline or not.
     */
    public void setIsOffline(boolean isOffline) {
        // Switching back to online makes the next getter overwrite any locally set values with the
        // property values.
        if (this.offline != isOffline) {
            this.offline = isOffline;
        }
    }

    /**
     * The method is used to get the text of the comment.
     *
     * @return the text of the comment
     */
    public String getText() {
        return super.getProperty("text");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean hasRichText() {
        return super.getPropertyBoolValue("has_rich_text");
    }

    public String getRichText() {
        return super.getProperty("rich_text");
    }

    public int getRichTextFormat() {
        return super.getPropertyIntValue("rich_text_format");
    }

    /**
     * The method is used to get the commenter.
     *
     * @return the commenter info
     */
    public BinderMember getCommenter() {
        // An empty actor yields a new empty BinderMember on every call, never null. A member with
        // an id is rebuilt only when the id changes.
        String uid = super.getProperty("actor");
        if (!TextUtils.isEmpty(uid)) {
            if (this.commenter == null || !uid.equals(this.commenter.getId())) {
                this.commenter = new BinderMember();
                this.commenter.setId(uid);
                this.commenter.setObjectId(this.mObjectId);
            }
        } else {
            this.commenter = new com.belrazo.binder.model.entity.BinderMember();
        }
        return this.commenter;
    }

    public long getUpdatedTime() {
        if (!offline) {
            // Online, the cached field is overwritten on every call, so any earlier offline value
            // is lost.
            updatedTime = super.getPropertyLongValue("updated_time");
        }
        return updatedTime;
    }

    /**
     * Throws UnsupportedOperationException unless the comment is offline.
     */
    public void setUpdatedTime(long updatedTime) {
        if (offline) {
            this.updatedTime = updatedTime;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        if (offline) {
            this.createdTime = createdTime;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * @return whether this comment has media attached
     */
    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getPropertyBoolValue("has_media");
        }
        return hasMedia;
    }

    public void setHasMedia(boolean hasMedia) {
        if (offline) {
            this.hasMedia = hasMedia;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * The method is used to get the url of the media content in binder comment.
     *
     * @return the url
     */
    public String getMediaUrl() {
        return super.getProperty("media_url");
    }

    /**
     * The method is used to get the media file path of the binder comment.
     *
     * @return the path of the media file
     * @see #downloadMediaPath(OnDownloadListener)
     */
    public String getMediaPath() {
        if (!offline)
            mediaPath = super.getProperty("media_path");
        return mediaPath;
    }

    /**
     * The method is used to download the media path of the binder comment.
     *
     * @param listener the result callback
     */
    public void downloadMediaPath(OnDownloadListener listener) {
        // Only one download runs at a time. A call made while one is pending is dropped, and its
        // listener is never called.
        if (TextUtils.isEmpty(pendingMediaRequest)) {
            pendingMediaRequest = UUID.randomUUID().toString();
            super.getPropertyValueAsync("media_path", pendingMediaRequest, new DownloadAdapter("media_path", listener){
                @Override
                public void onResponse(JsonResponse response, String value) {
                    super.onResponse(response, value);
                    // The pending id is cleared only when the request is done, so intermediate
                    // responses do not let a second download start.
                    if (response.isRequestDone()) {
                        pendingMediaRequest = null;
                    }
                }
            });
        }
    }

    /**
     * The method is used to set the path of the media file in offline mode.
     *
     * @param resPath the resource path
     */
    public void setResourcePath(String resPath) {
        if (offline) {
            this.mediaPath = resPath;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = super.getPropertyLongValue("media_duration");
        }
        // Rounds up to a whole second in milliseconds: 1 gives 1000, 1500 gives 2000, 2000 stays
        // 2000, and 0 stays 0. The rounded value is stored back, including the offline value.
        long actual = (long) (Math.ceil((double) mediaDuration / 1000) * 1000d);
        mediaDuration = actual;
        return actual;
    }

    public void setMediaDuration(long mediaDuration) {
        if (offline) {
            this.mediaDuration = mediaDuration;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getMediaSize() {
        return super.getPropertyLongValue("media_size");
    }

    public boolean isServerComment() {
        return super.getPropertyBoolValue("is_server_comment");
    }

    public boolean isModified() {
        return super.getPropertyBoolValue("is_modified");
    }

    public BinderPage getPage() {
        String pageId = super.getProperty("page");
        if (!TextUtils.isEmpty(pageId)) {
            if (this.page == null || !pageId.equals(this.page.getId())) {
                this.page = new BinderPage();
                this.page.setId(pageId);
                this.page.setObjectId(this.mObjectId);
            }
        } else {
            // An empty page id yields a new empty BinderPage on every call, never null.
            this.page = new BinderPage();
        }
        return this.page;
    }

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public String getPinId() {
        return getProperty("pin");
    }

    public String getURLPreview() {
        return getProperty("url_preview");
    }

    public String getCustomInfo() {
        return super.getProperty("custom_info");
    }

    public String getCustomData() {
        return super.getProperty("custom_data");
    }
}
