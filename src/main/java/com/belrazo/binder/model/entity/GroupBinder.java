package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.Objects;
import java.util.UUID;

/**
 * Group binder entity class
 */
public class GroupBinder extends EntityBase {
    private BinderFeed lastFeed;
    /**
     * This flag is true from the moment a cover request is sent until its response reports the
     * request done.
     */
    private boolean coverDownloading = false;

    public GroupBinder(MxBinderSdk binderSdk, String objectId, String id) {
        super(binderSdk, objectId, id);
    }

    private String getInnerBinderId() {
        return getProperty("inner_board_id");
    }

    /**
     * Download the cover of group binder from Server. Does nothing while a download is in progress.
     *
     * @param listener it will monitor the download progress.
     */
    public void downloadCover(final OnDownloadListener listener) {
        // Calls made while a download is in flight are dropped, and their listener receives
        // nothing.
        if (!coverDownloading) {
            coverDownloading = true;
            String rid = UUID.randomUUID().toString();
            getPropertyValueAsync("cover_path", rid, new DownloadAdapter("cover_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        // If the request never completes, the flag stays set and later downloads
                        // are skipped.
                        coverDownloading = false;
                    }
                }
            });
        }
    }

    /**
     * Get group binder Id
     *
     * @return the group binder Id.
     */
    public String getBinderId() {
        return getProperty("board_id");
    }

    /**
     * Get cover path of this group binder.
     *
     * @return the cover path.
     */
    public String getCoverPath() {
        return getProperty("cover_path");
    }

    /**
     * Get the create time of group binder.
     *
     * @return the create time of group binder.
     */
    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    /**
     * @return Integration sequence
     */
    public long getIntegrationSequence() {
        return getPropertyLongValue("group_board_sequence");
    }

    public boolean isFreeSubscription() {
        // This is the inverse of the stored flag. A missing or false value, or having no SDK,
        // counts as a free subscription.
        return !getPropertyBoolValue("is_force_subscirbe");
    }

    /**
     * The subscription status of the client logged in user.
     *
     * @return <code>true</code> if subscribed.
     */
    public boolean isSubscribed() {
        return getPropertyBoolValue("has_subscribe");
    }

    /**
     * Returns the last feed of the inner binder, reusing the cached instance while its id is unchanged.
     */
    public BinderFeed getLastFeed() {
        final String innerBinderId = getInnerBinderId();
        // Reads last_feed from the inner binder's object with an empty item id. Unlike the cached
        // getters, this call requires a non-null SDK.
        final String lastFeedId = mBinderSdk.getPropertyStringValue(innerBinderId, "", "last_feed");
        if (!TextUtils.isEmpty(lastFeedId)) {
            // The same BinderFeed instance is kept while the feed id is unchanged. It is replaced
            // when the id changes and cleared when no id is returned.
            if (lastFeed == null || !Objects.equals(lastFeed.getId(), lastFeedId)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(lastFeedId);
                lastFeed.setObjectId(innerBinderId);
            }
        } else {
            lastFeed = null;
        }
        return lastFeed;
    }

    /**
     * Get the timestamp of the last feed of group binder.
     *
     * @return the timestamp of the last feed.
     */
    public long getLastUpdatedTime() {
        return getPropertyLongValue("last_feed_timestamp");
    }


    /**
     * Get the binder name.
     *
     * @return the name of group binder.
     */
    public String getName() {
        return getProperty("name");
    }

    /**
     * Get update time of group binder.
     *
     * @return the update time of group binder.
     */
    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    /**
     * Check if this binder has cover image or not.
     *
     * @return <code>true</code> if this binder has cover image, otherwise <code>false</code>.
     */
    public boolean hasCover() {
        return getPropertyBoolValue("has_cover");
    }

    public boolean hasIntegration() {
        // A sequence of 0 means no integration, and 0 is also what the getter returns when there
        // is no SDK.
        return getIntegrationSequence() != 0;
    }

    @Override
    public String toString() {
        // Each field shown here triggers a property query. The value labelled objectId comes from
        // getId().
        String sb = GroupBinder.class.getSimpleName() +
                "{name='" + getName() + '\'' +
                ",binderId='" + getBinderId() + '\'' +
                ",objectId='" + getId() + '\'' +
                '}';
        return sb;
    }
}
