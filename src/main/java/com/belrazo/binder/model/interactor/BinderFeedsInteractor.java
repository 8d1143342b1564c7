/*
 * Declares the contract for one binder's feed stream: setup with a binder and listeners,
 * subscriptions and retrieval of feeds, and sending, editing, forwarding, deleting and copying
 * feed content. One-shot results come back through Interactor.Callback arguments, while change
 * notifications go to the listener passed to init. The binder and listeners are supplied through
 * init, and cleanup is the matching release point.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

public interface BinderFeedsInteractor {

    /**
     * Every method has a default body that only logs, so a listener overrides just the events it
     * handles, and any other event is ignored apart from the debug line.
     */
    interface OnBinderFeedCallback {
        String LOG_TAG = "OnBinderFeedCallback";

        default void onBinderFeedsCreated(List<BinderFeed> feedList) {
            Log.d(LOG_TAG, "onBinderFeedsCreated: ");
        }

        default void onBinderFeedsUpdated(List<BinderFeed> feedList) {
            Log.d(LOG_TAG, "onBinderFeedsUpdated: ");
        }

        default void onBinderFeedsDeleted(List<BinderFeed> feedList) {
            Log.d(LOG_TAG, "onBinderFeedsDeleted: ");
        }

        /**
         * Unlike the other three events it carries no list, so a receiver learns only that the
         * condition occurred.
         */
        default void onBinderTooManyFeeds() {
            Log.d(LOG_TAG, "onBinderTooManyFeeds: ");
        }
    }

    /**
     * Has one abstract method and no default, unlike OnBinderFeedCallback, so it can be supplied
     * as a lambda.
     */
    interface OnBinderRawFeedCallback {
        void onBinderRawFeedsCreated(List<BinderFeed> feedList);
    }

    void init(BinderObject binderObject, OnBinderFeedCallback callback);

    /**
     * Overload that adds a listener for raw feed creation alongside the regular feed listener.
     */
    @SuppressWarnings("unused")
    void init(BinderObject binderObject, OnBinderFeedCallback callback,
              OnBinderRawFeedCallback rawFeedCallback);

    @SuppressWarnings("unused")
    void setCustomChatContentCallback(OnCustomChatContentCallback cb);

    /**
     * The listener is typed on TextMessagePayload, the same type the longer sendTextMessage
     * overload takes as its optional payload.
     */
    void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener);

    void subscribeAllFeeds(Interactor.Callback<Collection<BinderFeed>> callback);

    void subscribeRawFeeds(Interactor.Callback<Collection<BinderFeed>> callback);

    void retrieveFeeds(Long fromTime, Integer scope, Integer limit, @NonNull Interactor.Callback<Collection<BinderFeed>> callback);

    void subscribePendingInvites(Interactor.Callback<Collection<BinderFeed>> callback);

    /**
     * Returns a BinderFeed directly rather than through a callback, and BinderFeed is the type
     * both sendVoiceMessage overloads take first.
     */
    BinderFeed createVoiceMessageFeed(String binderId);

    void sendVoiceMessage(BinderFeed feed, String localPath, long duration, String annotations,
                          Interactor.Callback<Void> callback);

    /**
     * Longer form of the overload above, adding the entity being replied to and optional chat
     * content. duration is a primitive long, so it cannot be null.
     */
    void sendVoiceMessage(BinderFeed feed, String localPath, long duration, String annotations,
                          EntityBase reply, @Nullable ChatContent chatContent, Interactor.Callback<Void> callback);

    void sendTextMessage(String text, String binderId, List<String> assignees, String includeId,
                         String tag, boolean isRichText, String annotations, Interactor.Callback<BinderFeed> callback);

    /**
     * Adds a reply target, optional chat content and an optional payload, and like the shorter
     * form it reports the sent message as a BinderFeed.
     */
    void sendTextMessage(String text, String binderId, List<String> assignees, String includeId,
                         EntityBase reply, @Nullable ChatContent chatContent, @Nullable TextMessagePayload payload,
                         String tag, boolean isRichText, String annotations,
                         Interactor.Callback<BinderFeed> callback);

    /**
     * feed must be non-null, while chatContent and payload may be null. The callback carries no
     * result value.
     */
    void updateTextMessage(@NonNull BinderFeed feed, String text, String pageId, List<String> exceptData,
                           boolean isRichText, String tag, @Nullable ChatContent chatContent,  @Nullable TextMessagePayload payload,
                           String properties, Interactor.Callback<Void> callback);

    @SuppressWarnings("unused")
    void updateURLPreview(@NonNull BinderFeed feed, String comment, @Nullable ChatContent chatContent, Interactor.Callback<Void> callback);

    @SuppressWarnings("unused")
    void forwardTextMessage(String text, String annotations, String binderId, @Nullable String richText,
                            @Nullable ChatContent chatContent, Interactor.Callback<Void> callback);

    /**
     * Same parameters as the overload above plus a primitive forwardType int placed before the
     * callback.
     */
    void forwardTextMessage(String text, String annotations, String binderId,
                            @Nullable String richText, @Nullable ChatContent chatContent, int forwardType,
                            Interactor.Callback<Void> callback);

    void setFavorite(@NonNull BinderFeed feed, boolean favorite, Interactor.Callback<Void> callback);

    void setFeedStatus(@NonNull BinderFeed feed, int status, Interactor.Callback<Void> callback);

    /**
     * Deprecated in favour of the overload below, which also takes priority and status as ints.
     */
    @SuppressWarnings("unused")
    @Deprecated
    void createTodo(String message, String description, List<String> assignees, Interactor.Callback<BinderTodo> callback);

    void createTodo(String message, String description, List<String> assignees, int priority, int status,
                    Interactor.Callback<BinderTodo> callback);

    void deleteFeed(@NonNull BinderFeed feed, boolean deleteForAll, Interactor.Callback<Void> callback);

    void cancelUploadingFeed(@NonNull BinderFeed feed, Interactor.Callback<Void> callback);

    /**
     * The three overloads name the target binder by id, by UserBinder, or by UserBinder plus
     * folder and a nameOnly string.
     */
    void copyFeedResource(BinderFeed feed, String targetBinderId, Interactor.Callback<Void> callback);

    void copyFeedResource(BinderFeed feed, UserBinder targetBinder, Interactor.Callback<Void> callback);

    @SuppressWarnings("unused")
    void copyFeedResource(BinderFeed feed, UserBinder targetBinder, BinderFolder targetFolder,
                          String nameOnly, Interactor.Callback<Void> callback);

    /**
     * Counterpart to init.
     */
    void cleanup();

    @SuppressWarnings("unused")
    void createWebAppToken(BinderFeed feed, Interactor.Callback<String> callback);

    void deleteComment(BinderComment comment, Interactor.Callback<Void> callback);

    @SuppressWarnings("unused")
    void deleteURLPreview(BinderComment comment, Interactor.Callback<Void> callback);

    void updateReactions(@NonNull BinderFeed feed, String reactions, boolean reply, Interactor.Callback<Void> callback);
}
