/*
 * Sends chat, feed and resource requests for one binder through a shared SDK object, and keeps
 * maps of BinderFeed objects by id so later events reuse the object a caller already holds. init
 * must come first, because most requests read the object id from binderObject. Each of the three
 * subscribe methods cancels its previous listener, registers a new one under a fresh random id and
 * sends a long request with that same id. The all-feeds and pending-invites snapshots go to the
 * caller's callback, and later pushed changes go to the callbacks stored by init. The voice, text,
 * update and forward methods can each be deferred by up to two optional hooks, and each hook
 * resumes the same method with an argument that is no longer null.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/********************************************************************************************
 * Implementation of the interface {@link BinderFeedsInteractor}.
 *******************************************************************************************/
public class BinderFeedsInteractorImpl implements BinderFeedsInteractor {
    /**
     * One SDK object taken at construction; the requests this class builds itself, the listener
     * registrations and the silent-notification check all go through it.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();

    /**
     * Feeds by id for the all-feeds stream, paged retrieval and locally made voice feeds. Handlers
     * return the cached instance for a known id, so an object a caller got earlier is the one
     * reported in later events. Entries leave this map only on a DELETE event or through the
     * offline branch of deleteFeed.
     */
    private Map<String, BinderFeed> feedsCache = new HashMap<>();
    /**
     * Separate id map for pending-invite feeds, filled by the delegate_feeds snapshot and by its
     * ADD events. An UPDATE for an id not in this map is dropped, and only ids found here are
     * reported on DELETE.
     */
    private Map<String, BinderFeed> delegateFeedsCache = new HashMap<>();

    /**
     * Set by init. Most requests take their object id from it, and new feeds are stamped with it,
     * so calling those methods before init throws NullPointerException.
     */
    private BinderObject binderObject;
    /**
     * Request id of the live all-feeds subscription and key of its registered listener, or null
     * when none is open.
     */
    private String feedsSubscribeId;
    /**
     * Same role for the raw-feeds subscription.
     */
    private String rawFeedsSubscribeId;
    /**
     * Same role for the pending-invites subscription.
     */
    private String pendingInvitesSubscribeId;
    /**
     * Receives the created, updated and deleted batches from both the all-feeds and the
     * pending-invites handlers, plus the too-many-feeds signal, so both streams report into the
     * same three methods.
     */
    private OnBinderFeedCallback feedCallback;
    /**
     * Gets only ADD batches from the raw-feeds stream; it stays null when the two-argument init is
     * used.
     */
    private OnBinderRawFeedCallback rawFeedCallback;
    /**
     * When set, the voice, text, update-text, update-preview and forward methods first hand a new
     * ChatContentImpl to this callback whenever their ChatContent argument is null, and send
     * nothing until its answer resumes them.
     */
    private OnCustomChatContentCallback customChatContentCallback;
    /**
     * Gate for sending and editing text. It sees a TextMessagePayload built from the plain text,
     * and the message goes out only if it answers with isOpen true; otherwise nothing is sent and
     * the caller's callback is not called.
     */
    private CorePreActionListener<TextMessagePayload> willSendMessageListener;

    /**
     * Leaves rawFeedCallback null, so raw-feed ADD events are still parsed but reported to no one.
     */
    @Override
    public void init(BinderObject binder, OnBinderFeedCallback feedCallback) {
        init(binder, feedCallback, null);
    }

    /**
     * Stores references only. It does not cancel subscriptions opened earlier, and calling it
     * again just replaces the binder and callbacks that the handlers read on their next event.
     */
    @Override
    public void init(
            BinderObject binder,
            OnBinderFeedCallback feedCallback,
            OnBinderRawFeedCallback rawFeedCallback) {
        this.binderObject = binder;
        this.feedCallback = feedCallback;
        this.rawFeedCallback = rawFeedCallback;
    }

    /**
     * Read at the start of each send or update call. A deferral already waiting on an earlier
     * callback still resumes through its own lambda.
     */
    @Override
    public void setCustomChatContentCallback(OnCustomChatContentCallback callback) {
        customChatContentCallback = callback;
    }

    /**
     * Read at each text send or edit, after the content hook has been passed.
     */
    @Override
    public void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener) {
        willSendMessageListener = listener;
    }

    /**
     * Opens the all-feeds subscription. The first reply is a snapshot for callback, and every
     * later push becomes incremental reports to feedCallback.
     */
    @Override
    public void subscribeAllFeeds(Interactor.Callback<Collection<BinderFeed>> callback) {
        // Cancels any earlier all-feeds listener first, so this instance has at most one
        // registered at a time.
        cancelFeedsSubscription();
        // The same random value is both the listener key and the request id below; that shared
        // value is how responses for this request reach the listener.
        this.feedsSubscribeId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it exists by the time any
        // response with this id can be routed.
        sdk.registerSubscribeListener(
                this.feedsSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String rid) {
                        // First reply: a list of feed ids, resolved through feedsCache and handed
                        // once to the callback passed to this method.
                        handleFeedsResponse(response, callback);
                    }

                    @Override
                    public void onResponse(JsonResponse response, String rid) {
                        // Later pushes: incremental changes reported through feedCallback rather
                        // than through callback.
                        handleRetrieveFeedsUpdated(response);
                    }
                });

        // The object id chooses the binder; binderObject must already be set by init.
        JsonRequest request = new JsonRequest("RETRIEVE_BOARD_FEEDS_V1");
        request.setRequestId(this.feedsSubscribeId);
        request.setSubscribe(true);
        request.setObjectId(binderObject.getObjectId());
        Log.d("BinderFeedsInteractor", "subscribeAllFeeds(), request={}", request);
        sdk.sendLongRequest(request);
    }

    /**
     * Opens the raw-feeds stream. Its pushes produce new feed objects reported to rawFeedCallback
     * and do not touch feedsCache.
     */
    @Override
    public void subscribeRawFeeds(Interactor.Callback<Collection<BinderFeed>> callback) {
        // Keeps at most one raw-feeds listener registered, as with the all-feeds subscription.
        cancelRawFeedsSubscription();
        this.rawFeedsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(
                this.rawFeedsSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String rid) {
                        // Only updates are handled for raw feeds.
                    }

                    @Override
                    public void onResponse(JsonResponse response, String rid) {
                        handleRetrieveRawFeedsUpdated(response);
                    }
                });

        // A generic list request narrowed by the property item to raw_feeds; pushes for it are
        // parsed by handleRetrieveRawFeedsUpdated.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(this.rawFeedsSubscribeId);
        request.addDataItem("property", "raw_feeds");
        request.setSubscribe(true);
        request.setObjectId(binderObject.getObjectId());
        Log.d("BinderFeedsInteractor", "subscribeRawFeeds(), request={}", request);
        sdk.sendLongRequest(request);
    }

    /**
     * One-shot page request, not a subscription, so its id is not stored and no listener stays
     * registered. Each null argument is left out of the request; for example startFeed 500,
     * prevCount 20 and nextCount null send only start_feed and prev_count.
     */
    @Override
    public void retrieveFeeds(
            @Nullable Long startFeed,
            @Nullable Integer prevCount,
            @Nullable Integer nextCount,
            final @NonNull Interactor.Callback<Collection<BinderFeed>> callback) {
        JsonRequest request = new JsonRequest("GET_FEEDS_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        if (startFeed != null) request.addDataItem("start_feed", startFeed);
        if (prevCount != null)
            request.addDataItem("prev_count", prevCount);
        if (nextCount != null)
            request.addDataItem("next_count", nextCount);

        sdk.sendRequest(
                request,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String rid) {
                        // On success parseFeeds turns the page into cached feed objects. Any other
                        // code type goes to onError with the server's code and description;
                        // callback is not null-checked here, unlike in the other handlers.
                        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                            callback.onCompleted(
                                    parseFeeds(response, binderObject.getObjectId()));
                        } else {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                });
    }

    /**
     * Same register-then-send pattern as subscribeAllFeeds, but over the delegate_feeds property
     * and backed by delegateFeedsCache instead of feedsCache.
     */
    @Override
    public void subscribePendingInvites(Interactor.Callback<Collection<BinderFeed>> callback) {
        // Keeps at most one pending-invites listener registered.
        cancelPendingInvitesSubscription();
        this.pendingInvitesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(
                this.pendingInvitesSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String rid) {
                        // The snapshot goes to this method's callback; a success with no data is
                        // passed to onError.
                        handleDelegateFeedsResponse(response, callback);
                    }

                    @Override
                    public void onResponse(JsonResponse response, String rid) {
                        // Later changes go to feedCallback, the same target used by the regular
                        // feed stream.
                        handleDelegateFeedsUpdated(response);
                    }
                });

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(this.pendingInvitesSubscribeId);
        request.setSubscribe(true);
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("property", "delegate_feeds");
        Log.d("BinderFeedsInteractor", "subscribePendingInvites(), request={}", request);
        sdk.sendLongRequest(request);
    }

    /**
     * Builds a local feed for a voice file before any request is sent. FileImportInteractorImpl
     * generates the feed id and file id; the feed carries a BinderComment whose id is that file id
     * and whose resource path is the local file. The feed is stored in feedsCache under its id, so
     * if the server later reports an ADD with the same id, handleRetrieveFeedsUpdated reuses this
     * object and clears its offline flags instead of creating a new one.
     */
    @Override
    public BinderFeed createVoiceMessageFeed(String filePath) {
        // One clock reading serves as created and updated time for both the feed and its comment.
        long ts = System.currentTimeMillis();
        FileImportInteractor i = new FileImportInteractorImpl();
        i.init(this.binderObject);
        FileImportInteractor.UploadFileFeed feed = new FileImportInteractor.UploadFileFeed();
        // Fills mFeedId and mFileId of the holder passed in; both fields are read on the next
        // lines.
        i.generateUploadFileFeed(feed);
        String feedId = feed.mFeedId;
        String fileId = feed.mFileId;
        Log.d(
                "BinderFeedsInteractor",
                "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}",
                filePath,
                feedId,
                fileId);
        // Feed and comment are both built through the boolean constructor with true, unlike the
        // feeds made from server data.
        BinderFeed feedEntity = new BinderFeed(true);
        feedEntity.setId(feed.mFeedId);
        feedEntity.setObjectId(this.binderObject.getObjectId());
        // Type 102 is the value deleteFeed sends to deleteComment when the feed is not removed
        // locally first.
        feedEntity.setType(102);
        feedEntity.setActor(this.binderObject.getMyselfInTeam());
        feedEntity.setCreatedTime(ts);
        feedEntity.setUpdatedTime(ts);
        BinderComment commentEntity = new BinderComment(true);
        commentEntity.setHasMedia(true);
        // The comment takes the generated file id, not the feed id.
        commentEntity.setId(fileId);
        commentEntity.setObjectId(this.binderObject.getObjectId());
        commentEntity.setCreatedTime(ts);
        commentEntity.setUpdatedTime(ts);
        // The local file path, the same value sendVoiceMessage later sends as path.
        commentEntity.setResourcePath(filePath);
        feedEntity.setBinderComment(commentEntity);
        // Caching is what lets deleteFeed remove the feed locally and lets the ADD handler adopt
        // it.
        this.feedsCache.put(feedEntity.getId(), feedEntity);
        return feedEntity;
    }

    /**
     * Plain voice send with no quoted item and no preset chat content, so the content hook runs if
     * one is set.
     */
    @Override
    public void sendVoiceMessage(
            BinderFeed feed,
            String filePath,
            long duration,
            String text,
            Interactor.Callback<Void> callback) {
        // Passing null content here is what lets the full overload run the content hook.
        sendVoiceMessage(feed, filePath, duration, text, null, null, callback);
    }

    @Override
    public void sendVoiceMessage(
            BinderFeed feed,
            String filePath,
            long duration,
            String text,
            EntityBase originalItem,
            ChatContent originalChatContent,
            final Interactor.Callback<Void> callback) {
        // The empty-path check runs on every pass, resumed calls included, and no hook is reached
        // with an empty path.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        // With a content hook and no content yet, the send is deferred. The hook receives a new
        // VoiceMessage content, and its answer is written into a separate copy as old custom info
        // with updating set. This method then runs again with that copy, and because the copy is
        // not null the second pass skips this block and builds the request.
        if (customChatContentCallback != null && originalChatContent == null) {
            ChatContentImpl newChatContent = new ChatContentImpl();
            newChatContent.setType(ChatContent.ChatContentType.VoiceMessage);
            try {
                // The lambda fills this copy, not the object handed to the hook; the copy is what
                // the resumed call receives.
                final ChatContentImpl content = newChatContent.copy();
                customChatContentCallback.onCreateCustomChatContent(
                        binderObject,
                        newChatContent,
                        newCustomInfo -> {
                            Log.i("Geotagging", "sendVoiceMessage(), customInfo={}", newCustomInfo);
                            // The hook's answer becomes old custom info, and attachOriginalItem
                            // sends it as custom_info because updating is set on the next line.
                            content.setOldCustomInfo(newCustomInfo);
                            content.setUpdating(true);
                            sendVoiceMessage(
                                    feed,
                                    filePath,
                                    duration,
                                    text,
                                    originalItem,
                                    content,
                                    callback);
                        });
            } catch (Exception e) {
                // An exception from the copy or from the hook is only logged. The return below
                // still runs, so no request is sent and callback gets no call.
                Log.w("BinderFeedsInteractor", "", e);
            }

            // Required: the real send happens only in the resumed call, and falling through would
            // send a second request without custom_info.
            return;
        }

        // Reached only once content is present, either from the resume or from the caller.
        JsonRequest request = new JsonRequest("UPLOAD_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        // Text is optional for voice; null or empty leaves the key out.
        if (!TextUtils.isEmpty(text)) {
            request.addDataItem("text", text);
        }
        request.addDataItem("path", filePath);
        request.addDataItem("duration", duration);
        // upload_id carries the feed id, for example the one createVoiceMessageFeed generated for
        // this file.
        request.addDataItem("upload_id", feed.getId());
        // Adds the quoted-item key and the custom_info from the resumed content.
        attachOriginalItem(request, originalItem, originalChatContent);
        Log.d("BinderFeedsInteractor", "sendVoiceMessage(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Short form with no quoted item, content or payload, so both hooks run if they are installed.
     */
    @Override
    public void sendTextMessage(
            String text,
            String richText,
            List<String> mentionedIds,
            String urlPreview,
            String customData,
            boolean isChatAIMessage,
            String agentUserId,
            Interactor.Callback<BinderFeed> callback) {
        sendTextMessage(
                text,
                richText,
                mentionedIds,
                urlPreview,
                null,
                null,
                null,
                customData,
                isChatAIMessage,
                agentUserId,
                callback);
    }

    /**
     * Creates a comment in the bound binder. The content hook and the send gate may each defer it
     * once, in that order, before CREATE_COMMENT is sent; on success the callback gets a minimal
     * feed built from the returned feed_id.
     */
    @Override
    public void sendTextMessage(
            String text,
            String richText,
            List<String> mentionedIds,
            String urlPreview,
            EntityBase originalItem,
            ChatContent originalChatContent,
            TextMessagePayload payload,
            String customData,
            boolean isChatAIMessage,
            String agentUserId,
            final Interactor.Callback<BinderFeed> callback) {
        // Either plain or rich text is enough; only both empty throws, and the check repeats on
        // each resumed pass.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // Same deferral as sendVoiceMessage, with a TextMessage content. On resume payload is
        // still null, so the send gate below runs next.
        if (customChatContentCallback != null && originalChatContent == null) {
            ChatContentImpl newChatContent = new ChatContentImpl();
            newChatContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                final ChatContentImpl content = newChatContent.copy();
                customChatContentCallback.onCreateCustomChatContent(
                        binderObject,
                        newChatContent,
                        result -> {
                            Log.i(
                                    "Geotagging",
                                    "sendTextMessage(), result={}, customInfo={}",
                                    result);
                            content.setOldCustomInfo(result);
                            content.setUpdating(true);
                            sendTextMessage(
                                    text,
                                    richText,
                                    mentionedIds,
                                    urlPreview,
                                    originalItem,
                                    content,
                                    payload,
                                    customData,
                                    isChatAIMessage,
                                    agentUserId,
                                    callback);
                        });
            } catch (Exception e) {
                Log.w("BinderFeedsInteractor", "", e);
            }

            return;
        }

        // Second gate. The listener sees a payload made from the plain text only, with no rich
        // text, and answers through a callback. On isOpen true the method resumes with that
        // payload, which, being non-null, skips this block; on false nothing more happens.
        if (willSendMessageListener != null && payload == null) {
            final TextMessagePayload willSendMessage = new TextMessagePayload(text);
            willSendMessageListener.onPreAction(
                    willSendMessage,
                    (isOpen, pipe) -> {
                        if (isOpen) {
                            sendTextMessage(
                                    text,
                                    richText,
                                    mentionedIds,
                                    urlPreview,
                                    originalItem,
                                    originalChatContent,
                                    willSendMessage,
                                    customData,
                                    isChatAIMessage,
                                    agentUserId,
                                    callback);
                        }
                    });

            return;
        }

        // Built only after both gates have passed or when they are not installed.
        JsonRequest request = new JsonRequest("CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        // The binder's notification setting makes the comment silent.
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            request.setSilent(true);
        }
        // Text is trimmed after the emptiness check, so whitespace-only input passes the check and
        // is sent as an empty string; rich text is treated the same way.
        if (!TextUtils.isEmpty(text)) {
            request.addDataItem("text", text.trim());
        }

        if (!TextUtils.isEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }

        // An empty mention list is left out rather than sent as an empty array.
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            request.addDataItem(
                    "mentioned_user_ids",
                    mentionedIds);
        }

        if (!TextUtils.isEmpty(urlPreview)) {
            request.addDataItem("url_preview", urlPreview);
        }

        // customData is sent as given, without trimming.
        if (!TextUtils.isEmpty(customData)) {
            request.addDataItem("custom_data", customData);
        }
        // is_chat_ai_message is sent only together with a non-empty agentUserId; with no agent id
        // the flag is dropped whatever its value.
        if (!TextUtils.isEmpty(agentUserId)) {
            request.addDataItem("is_chat_ai_message", isChatAIMessage);
            request.addDataItem("ai_agent_user_id", agentUserId);
        }

        // Adds the quoted-item key and custom_info from the content that resumed this call.
        attachOriginalItem(request, originalItem, originalChatContent);

        Log.d("BinderFeedsInteractor", "sendTextMessage(), req={}", request);
        // Unlike the voice path, this uses sendBytesRequest, as do the other comment edits below.
        sdk.sendBytesRequest(
                request,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String rid) {
                        Log.d("BinderFeedsInteractor", "sendTextMessage(), response={}", response);
                        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                            // On success the callback gets a feed holding only the new feed_id and
                            // this binder's id, or null when the response has no data. That feed
                            // is not put in feedsCache.
                            BinderFeed feed = null;
                            JsonResponseData data = response.getDatas();
                            if (data != null) {
                                String id =
                                        data.stringValueWithKey(
                                                "feed_id");
                                feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(binderObject.getObjectId());
                            }

                            // callback may be null here; both branches check it.
                            if (callback != null) {
                                callback.onCompleted(feed);
                            }

                        } else {
                            if (callback != null) {
                                callback.onError(
                                        response.getErrorCode(), response.getErrorDescription());
                            }
                        }
                    }
                });
    }

    /**
     * Edits an existing comment. It runs the same text check and the same two hooks as
     * sendTextMessage, but the content hook is primed with the comment's current custom info and
     * with updating already set, and the request names the comment by the id of the feed's
     * BinderComment.
     */
    @Override
    public void updateTextMessage(
            @NonNull BinderFeed feed,
            String text,
            String richText,
            List<String> mentionedIds,
            boolean isUpdateUrlPreview,
            String urlPreview,
            ChatContent originalChatContent,
            TextMessagePayload payload,
            String customData,
            final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // Read before the hooks; each resumed call reads it again from the same feed.
        BinderComment comment = feed.getBinderComment();
        // Content hook first, then the send gate, as in sendTextMessage.
        if (customChatContentCallback != null && originalChatContent == null) {
            ChatContentImpl newChatContent = new ChatContentImpl();
            newChatContent.setType(ChatContent.ChatContentType.TextMessage);
            // A feed without a comment gives the hook no old info.
            if (comment != null) {
                newChatContent.setOldCustomInfo(comment.getCustomInfo());
            }

            // Set before the copy, so the object the hook sees already shows updating.
            newChatContent.setUpdating(true);
            try {
                final ChatContentImpl content = newChatContent.copy();
                customChatContentCallback.onCreateCustomChatContent(
                        binderObject,
                        newChatContent,
                        result -> {
                            Log.i(
                                    "Geotagging",
                                    "updateTextMessage(), result={}, customInfo={}",
                                    result);
                            content.setOldCustomInfo(result);
                            content.setUpdating(true);
                            updateTextMessage(
                                    feed,
                                    text,
                                    richText,
                                    mentionedIds,
                                    isUpdateUrlPreview,
                                    urlPreview,
                                    content,
                                    payload,
                                    customData,
                                    callback);
                        });
            } catch (Exception e) {
                Log.w("BinderFeedsInteractor", "", e);
            }

            return;
        }

        // Same gate as in sendTextMessage; the resumed call keeps the content it was given and
        // adds the payload.
        if (willSendMessageListener != null && payload == null) {
            final TextMessagePayload willSendMessage = new TextMessagePayload(text);
            willSendMessageListener.onPreAction(
                    willSendMessage,
                    (isOpen, pipe) -> {
                        if (isOpen) {
                            updateTextMessage(
                                    feed,
                                    text,
                                    richText,
                                    mentionedIds,
                                    isUpdateUrlPreview,
                                    urlPreview,
                                    originalChatContent,
                                    willSendMessage,
                                    customData,
                                    callback);
                        }
                    });

            return;
        }

        // Reached only once both hooks have passed or are absent.
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            request.setSilent(true);
        }
        // Without a comment the request goes out with no comment_id at all.
        if (comment != null) {
            request.addDataItem("comment_id", comment.getId());
        }

        if (!TextUtils.isEmpty(text)) {
            request.addDataItem("text", text.trim());
        }

        if (!TextUtils.isEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }

        // Always sent: true together with urlPreview, which may be null, or false with no preview
        // key.
        if (isUpdateUrlPreview) {
            request.addDataItem("is_update_url_preview", Boolean.TRUE);
            request.addDataItem("url_preview", urlPreview);
        } else {
            request.addDataItem("is_update_url_preview", Boolean.FALSE);
        }

        // Marks the text as edited; updateURLPreview sends false because it changes only the
        // preview.
        request.addDataItem("is_modified", Boolean.TRUE);

        if (!TextUtils.isEmpty(customData)) {
            request.addDataItem("custom_data", customData);
        }

        // Same custom_info rule as attachOriginalItem, written inline; edits send no quoted-item
        // keys.
        if (originalChatContent != null
                && originalChatContent.isUpdating()
                && !TextUtils.isEmpty(originalChatContent.getOldCustomInfo())) {
            request.addDataItem(
                    "custom_info",
                    originalChatContent.getOldCustomInfo());
        }

        Log.d("BinderFeedsInteractor", "updateTextMessage(), req={}", request);
        sdk.sendBytesRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Changes only a comment's link preview. It has one content-hook deferral like
     * updateTextMessage, but no send gate, no text check and no text in the request.
     */
    @Override
    public void updateURLPreview(
            @NonNull BinderFeed feed,
            String urlPreview,
            ChatContent originalChatContent,
            final Interactor.Callback<Void> callback) {
        // The comment may be null; then the hook gets no old info and the request no comment_id.
        BinderComment comment = feed.getBinderComment();

        // Content is primed with the comment's custom info and updating, as in updateTextMessage.
        if (customChatContentCallback != null && originalChatContent == null) {
            ChatContentImpl newChatContent = new ChatContentImpl();
            newChatContent.setType(ChatContent.ChatContentType.TextMessage);
            if (comment != null) {
                newChatContent.setOldCustomInfo(comment.getCustomInfo());
            }

            newChatContent.setUpdating(true);
            try {
                final ChatContentImpl content = newChatContent.copy();
                customChatContentCallback.onCreateCustomChatContent(
                        binderObject,
                        newChatContent,
                        result -> {
                            Log.i("Geotagging", "updateTextMessage(), customInfo={}", result);
                            content.setOldCustomInfo(result);
                            content.setUpdating(true);
                            updateURLPreview(feed, urlPreview, content, callback);
                        });
            } catch (Exception e) {
                Log.w("BinderFeedsInteractor", "", e);
            }

            return;
        }

        // Reached only with content already present or with no hook installed.
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            request.setSilent(true);
        }
        if (comment != null) {
            request.addDataItem("comment_id", comment.getId());
        }

        // The preview flag is always true here, and urlPreview is sent even when it is null.
        request.addDataItem("is_update_url_preview", Boolean.TRUE);
        request.addDataItem("url_preview", urlPreview);
        // is_modified false keeps a preview change apart from a text edit.
        request.addDataItem("is_modified", Boolean.FALSE);
        if (originalChatContent != null
                && originalChatContent.isUpdating()
                && !TextUtils.isEmpty(originalChatContent.getOldCustomInfo())) {
            request.addDataItem(
                    "custom_info",
                    originalChatContent.getOldCustomInfo());
        }

        Log.d("BinderFeedsInteractor", "updateURLPreview(), req={}", request);
        sdk.sendBytesRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Removes a comment's preview. No hooks run, and a null comment still sends the request, only
     * without comment_id.
     */
    @Override
    public void deleteURLPreview(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            request.setSilent(true);
        }
        // With a null comment the request still goes out, only without comment_id.
        if (comment != null) {
            request.addDataItem("comment_id", comment.getId());
        }

        // Only the delete flag is sent; text and custom info are untouched.
        request.addDataItem("is_delete_url_preview", Boolean.TRUE);
        Log.d("BinderFeedsInteractor", "deleteURLPreview(), req={}", request);
        sdk.sendBytesRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Short form with format 0, which the full overload leaves out of the request.
     */
    @Override
    public void forwardTextMessage(
            String text,
            String richText,
            String urlPreview,
            String customData,
            ChatContent originalChatContent,
            Interactor.Callback<Void> callback) {
        forwardTextMessage(
                text, richText, urlPreview, customData, originalChatContent, 0, callback);
    }

    /**
     * Creates an instant comment in this binder from text already built elsewhere. Unlike
     * sendTextMessage, the content hook is seeded with customData as old info, no send gate runs,
     * the binder is named in the data rather than as the object id, and customData itself is not
     * sent.
     */
    @Override
    public void forwardTextMessage(
            String text,
            String richText,
            String urlPreview,
            @Nullable String customData,
            @Nullable ChatContent originalChatContent,
            int richTextFormat,
            final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        // Deferral as in sendTextMessage, with the hook's answer replacing the seeded customData
        // in the resumed content.
        if (customChatContentCallback != null && originalChatContent == null) {
            ChatContentImpl newChatContent = new ChatContentImpl();
            newChatContent.setType(ChatContent.ChatContentType.TextMessage);
            // The forwarded message's custom data is what the hook sees as old info.
            newChatContent.setOldCustomInfo(customData);
            try {
                final ChatContentImpl content = newChatContent.copy();
                customChatContentCallback.onCreateCustomChatContent(
                        binderObject,
                        newChatContent,
                        result -> {
                            Log.i("Geotagging", "forwardTextMessage(), customInfo={}", result);
                            content.setOldCustomInfo(result);
                            content.setUpdating(true);
                            forwardTextMessage(
                                    text,
                                    richText,
                                    urlPreview,
                                    customData,
                                    content,
                                    richTextFormat,
                                    callback);
                        });
            } catch (Exception e) {
                Log.w("BinderFeedsInteractor", "", e);
            }

            return;
        }

        // This request carries no object id; the binder travels only as to_board_id.
        JsonRequest request = new JsonRequest("CREATE_INSTANT_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("to_board_id", binderObject.getObjectId());
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            request.setSilent(true);
        }
        if (!TextUtils.isEmpty(text)) {
            request.addDataItem("text", text.trim());
        }

        if (!TextUtils.isEmpty(richText)) {
            request.addDataItem("rich_text", richText.trim());
        }

        if (!TextUtils.isEmpty(urlPreview)) {
            request.addDataItem("url_preview", urlPreview);
        }

        if (originalChatContent != null
                && originalChatContent.isUpdating()
                && !TextUtils.isEmpty(originalChatContent.getOldCustomInfo())) {
            request.addDataItem(
                    "custom_info",
                    originalChatContent.getOldCustomInfo());
        }

        // Only positive values are sent, so the 0 passed by the short overload and any negative
        // value leave the key out.
        if (richTextFormat > 0) {
            request.addDataItem("rich_text_format", richTextFormat);
        }

        sdk.sendBytesRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Picks one of two request names from the flag.
     */
    @Override
    public void setFavorite(
            @NonNull BinderFeed feed, boolean favorite, final Interactor.Callback<Void> callback) {
        String requestName =
                favorite
                        ? "FEED_SET_FAVORITE"
                        : "FEED_REMOVE_FAVORITE";
        JsonRequest request = new JsonRequest(requestName);
        request.setRequestId(UUID.randomUUID().toString());
        // The binder comes from the feed's own object id, not from binderObject.
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        Log.d("BinderFeedsInteractor", "setFavorite(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sets a feed's status to the given number.
     */
    @Override
    public void setFeedStatus(
            @NonNull BinderFeed feed, int status, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("FEED_SET_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(feed.getObjectId());
        request.setItemId(feed.getId());
        // The status number is passed through unchecked.
        request.addDataItem("status", status);
        Log.d("BinderFeedsInteractor", "setFeedStatus(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Short form that passes -1 for both due-date parts to the request builder.
     */
    @Override
    public void createTodo(
            String name,
            String description,
            List<String> assignees,
            final Interactor.Callback<BinderTodo> callback) {
        createTodo(name, description, assignees, -1, -1, callback);
    }

    @Override
    public void createTodo(
            String name,
            String description,
            List<String> assignees,
            int duedateSec,
            int duedateNanoSec,
            final Interactor.Callback<BinderTodo> callback) {
        // Only the name is required; description and assignees go to the builder as given,
        // possibly null.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        // Uses binderObject, so init must have run.
        JsonRequest request =
                BinderTodoListInteractorImpl.buildCreateTodoRequest(
                        binderObject, name, description, assignees, duedateSec, duedateNanoSec);
        Log.d("BinderFeedsInteractor", "createTodo(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNewTodo(binderObject, callback));
    }

    @Override
    public void deleteFeed(
            @NonNull BinderFeed feed, boolean deleteResource, final Interactor.Callback<Void> callback) {
        // The local path needs the feed to be cached and feedCallback to be set. If either is
        // missing, the code goes on to the switch below, and a cached entry has already been
        // removed. The local path returns without calling callback.
        if (feed.isOffline()) {
            BinderFeed f = feedsCache.remove(feed.getId());
            if (f != null && feedCallback != null) {
                feedCallback.onBinderFeedsDeleted(Arrays.asList(f));
                return;
            }
        }

        int type = feed.getType();
        switch (type) {
            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300: {
                // The file is read from the feed; null means nothing is sent.
                BinderFile file = feed.getFile();
                if (file != null) {
                    // A new file interactor per call, initialised with this binder and no
                    // callbacks, runs the delete and reports to the caller's callback.
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.init(binderObject, null, null);
                    interactor.deleteFiles(Arrays.asList(file), callback);
                }
                break;
            }

            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610: {
                BinderTodo todo = feed.getTodo();
                if (todo != null) {
                    TodoProfileInteractor interactor = new TodoProfileInteractorImpl();
                    interactor.init(todo, null);
                    interactor.deleteTodo(callback);
                }
                break;
            }

            // The same type value createVoiceMessageFeed gives its local feed.
            case 102: {
                BinderComment comment = feed.getBinderComment();
                if (comment != null) {
                    deleteComment(comment, callback);
                }
                break;
            }

            // Any other type sends nothing and leaves callback uncalled.
            default:
                break;
        }
    }

    /**
     * Cancels the upload of a feed's file through a new file interactor.
     */
    @Override
    public void cancelUploadingFeed(@NonNull BinderFeed feed, final Interactor.Callback<Void> callback) {
        BinderFile file = feed.getFile();
        // A feed without a file is ignored, and callback gets nothing; feedsCache is not touched
        // either way.
        if (file != null) {
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            interactor.init(binderObject, null, null);
            interactor.cancelUploadingFile(file, callback);
        }
    }

    /**
     * Copies a feed's resource into a new binder named by board.
     */
    @Override
    public void copyFeedResource(BinderFeed feed, String board, Interactor.Callback<Void> callback) {
        // A null feed or empty name only logs a warning and returns without calling callback.
        if (feed == null || TextUtils.isEmpty(board)) {
            Log.w("BinderFeedsInteractor", "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        // The target is given by name, unlike the overloads below that use a binder id.
        request.addDataItem("to_new_board_name", board);
        Log.d("BinderFeedsInteractor", "copyFeedResource(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Copies a feed's resource into an existing binder.
     */
    @Override
    public void copyFeedResource(BinderFeed feed, UserBinder binder, Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            Log.w("BinderFeedsInteractor", "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        // The target binder is addressed by its binder id.
        request.addDataItem("to_board_id", binder.getBinderId());
        Log.d("BinderFeedsInteractor", "copyFeedResource(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Copy into an existing binder, with an optional folder and new file name.
     */
    @Override
    public void copyFeedResource(
            BinderFeed feed,
            UserBinder binder,
            BinderFolder folder,
            String fileName,
            Interactor.Callback<Void> callback) {
        if (feed == null || binder == null) {
            Log.w("BinderFeedsInteractor", "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        JsonRequest request = new JsonRequest("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        request.addDataItem("feed_id", feed.getId());
        request.addDataItem("to_board_id", binder.getBinderId());
        // A null folder leaves the key out.
        if (folder != null) {
            request.addDataItem("to_folder_id", folder.getId());
        }

        // An empty file name leaves the key out.
        if (!TextUtils.isEmpty(fileName)) {
            request.addDataItem("new_file_name", fileName);
        }

        Log.d("BinderFeedsInteractor", "copyFeedResource(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Detaches this instance from later events and hooks, without clearing feedsCache or
     * delegateFeedsCache.
     */
    @Override
    public void cleanup() {
        // Handlers that run after this find feedCallback null and report nothing to it. The feeds
        // and raw feeds listeners are also unregistered, as is the pending-invites listener.
        this.feedCallback = null;
        // The two hooks are cleared too, so later send calls skip both gates; rawFeedCallback
        // stays set.
        this.customChatContentCallback = null;
        this.willSendMessageListener = null;
        cancelFeedsSubscription();
        cancelRawFeedsSubscription();
        cancelPendingInvitesSubscription();
    }

    /**
     * Deletes one comment by id.
     */
    @Override
    public void deleteComment(BinderComment comment, final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        // comment must not be null; its id is read without a check.
        request.addDataItem("comment_id", comment.getId());
        Log.d("BinderFeedsInteractor", "deleteComment(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Requests a token tied to one feed and passes the account_link_token string from the success
     * data to callback.
     */
    @Override
    public void createWebAppToken(BinderFeed feed, final Interactor.Callback<String> callback) {
        // A null feed throws IllegalArgumentException before any request is built.
        if (feed != null) {
            JsonRequest request = new JsonRequest("BOARD_CREATE_WEBAPP_TOKEN");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(feed.getObjectId());
            request.setItemId(feed.getId());
            Log.d("BinderFeedsInteractor", "createWebappToken(), req={}", request);
            sdk.sendRequest(
                    request,
                    new MxBinderSdk.OnResponseListener() {
                        @Override
                        public void onResponse(JsonResponse response, String rid) {
                            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                                JsonResponseData data = response.getDatas();
                                // Read straight from the success data; both the success and error
                                // paths check callback for null.
                                String token =
                                        data.stringValueWithKey(
                                                "account_link_token");
                                if (callback != null) {
                                    callback.onCompleted(token);
                                }
                            } else if (callback != null) {
                                callback.onError(
                                        response.getErrorCode(), response.getErrorDescription());
                            }
                        }
                    });
        } else {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
    }

    /**
     * Sets a reaction on a feed in the bound binder.
     */
    @Override
    public void updateReactions(
            @NonNull BinderFeed feed, String emoji, boolean newEmoji, Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("FEED_SET_REACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());
        request.setItemId(feed.getId());
        // The newEmoji flag travels as the silent option, not as a data item.
        request.addOptionItem("silent", newEmoji);
        // The emoji is trimmed; a null emoji throws NullPointerException before anything is sent.
        request.addDataItem("text", emoji.trim());
        Log.d("BinderFeedsInteractor", "updateReactions(), req={}", request);
        sdk.sendBytesRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Adds at most one quoted-item key, chosen by the item's runtime type, then adds custom_info
     * when the content qualifies. The tests run in order and stop at the first match, so an object
     * matching two types uses the earlier key, and a null item adds no key.
     */
    private static void attachOriginalItem(
            JsonRequest request, EntityBase originalItem, ChatContent originalChatContent) {
        // The first four keys carry the item's own id.
        if (originalItem instanceof BinderComment) {
            request.addDataItem(
                    "original_comment", originalItem.getId());
        } else if (originalItem instanceof SignatureFile) {
            request.addDataItem(
                    "original_signature", originalItem.getId());
        } else if (originalItem instanceof BinderFile) {
            request.addDataItem(
                    "original_file", originalItem.getId());
        } else if (originalItem instanceof UserBinder) {
            // A quoted binder is sent by its binder id rather than by getId().
            request.addDataItem(
                    "original_session",
                    ((UserBinder) originalItem).getBinderId());
        } else if (originalItem instanceof BinderTransaction) {
            request.addDataItem(
                    "original_transaction",
                    originalItem.getId());
        }

        // custom_info is sent only from content marked updating with non-empty old info, which is
        // how a resumed call passes the hook's answer into the request.
        if (originalChatContent != null
                && originalChatContent.isUpdating()
                && !TextUtils.isEmpty(originalChatContent.getOldCustomInfo())) {
            request.addDataItem(
                    "custom_info",
                    originalChatContent.getOldCustomInfo());
        }
    }

    /**
     * A null or empty id means nothing is registered. Clearing the id after unregistering makes
     * repeated calls do nothing.
     */
    private void cancelFeedsSubscription() {
        if (!TextUtils.isEmpty(this.feedsSubscribeId)) {
            sdk.unregisterSubscribeListener(this.feedsSubscribeId);
            this.feedsSubscribeId = null;
        }
    }

    /**
     * Same pattern for the raw-feeds listener.
     */
    private void cancelRawFeedsSubscription() {
        if (!TextUtils.isEmpty(this.rawFeedsSubscribeId)) {
            sdk.unregisterSubscribeListener(this.rawFeedsSubscribeId);
            this.rawFeedsSubscribeId = null;
        }
    }

    /**
     * Same pattern for the pending-invites listener.
     */
    private void cancelPendingInvitesSubscription() {
        if (!TextUtils.isEmpty(this.pendingInvitesSubscribeId)) {
            sdk.unregisterSubscribeListener(this.pendingInvitesSubscribeId);
            this.pendingInvitesSubscribeId = null;
        }
    }

    /**
     * Turns one pushed change set into cached feeds and up to three feedCallback calls. A
     * BOARD_TOO_MANY_FEEDS event anywhere in the event list stops processing: onBinderTooManyFeeds
     * fires and the feeds in the same response are ignored. Otherwise each entry is sorted by
     * operation, and the lists are reported as updated, then created, then deleted, each only when
     * non-empty. Responses that are not SUCCESS are ignored.
     */
    private void handleRetrieveFeedsUpdated(final JsonResponse response) {
        Log.d("BinderFeedsInteractor", "handleRetrieveFeedsUpdated(),  response = {}", response);
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        // A failed push is ignored and reports nothing.
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                List<JsonResponseData> eventList =
                        respData.datasWithKey("event");
                if (eventList != null) {
                    // One matching event name is enough; the loop stops at the first.
                    boolean tooManyFeeds = false;
                    for (JsonResponseData data : eventList) {
                        String name =
                                data.stringValueWithKey("name");
                        if (TextUtils.equals(
                                name, "BOARD_TOO_MANY_FEEDS")) {
                            tooManyFeeds = true;
                            break;
                        }
                    }

                    // The return skips the feeds list entirely, so no cache changes happen for
                    // this push.
                    if (tooManyFeeds) {
                        if (feedCallback != null) {
                            feedCallback.onBinderTooManyFeeds();
                        }

                        return;
                    }
                }

                // Null when the push has no feeds key, which leads to no reports.
                List<JsonResponseData> feedsList =
                        respData.datasWithKey("feeds");
                BinderFeed feed;
                List<BinderFeed> createdFeeds = null;
                List<BinderFeed> updatedFeeds = null;
                List<BinderFeed> deletedFeeds = null;
                if (feedsList != null) {
                    for (JsonResponseData data : feedsList) {
                        String id = data.stringValueWithKey("id");
                        JsonResponseData eventData =
                                data.dataWithKey("event");
                        String operation = data.stringValueWithKey("operation");
                        // A cached id, such as a feed from createVoiceMessageFeed, keeps its
                        // object, and both it and its comment lose the offline flag; an unknown id
                        // gets a new feed that is cached.
                        if ("ADD".equals(operation)) {
                            feed = feedsCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binderObject.getObjectId());
                                feedsCache.put(id, feed);
                            } else {
                                // The comment's flag is cleared too, since createVoiceMessageFeed
                                // built the comment with the same constructor flag.
                                BinderComment c = feed.getBinderComment();
                                if (c != null) {
                                    c.setIsOffline(false);
                                }

                                feed.setIsOffline(false);
                            }
                            // The list is created even when the feed then proves to be type 810;
                            // the isEmpty check below keeps such a batch from being reported.
                            if (createdFeeds == null) {
                                createdFeeds = new ArrayList<>();
                            }
                            // Exclude placeholder feed
                            if (!isPlaceholderFeed(feed)) {
                                createdFeeds.add(feed);
                            }
                        } else if ("UPDATE".equals(operation)) {
                            // An id missing from the cache gets a new feed that is reported but
                            // not stored, so each later update for that id makes another new
                            // object.
                            feed = feedsCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binderObject.getObjectId());
                            }
                            if (updatedFeeds == null) {
                                updatedFeeds = new ArrayList<>();
                            }
                            updatedFeeds.add(feed);
                            // handle event data
                            if (eventData != null) {
                                String eventName =
                                        eventData.stringValueWithKey(
                                                "name");
                                // Upload progress maps onto convert status: UPLOADING sets 10 plus
                                // the progress value, DONE sets 30, ERROR sets 40. Any other
                                // status leaves the feed as it was, but it is still reported as
                                // updated.
                                if ("FILE_UPLOAD".equals(eventName)) { // file upload progress
                                    String uploadStatus =
                                            eventData.stringValueWithKey(
                                                    "upload_status");

                                    if ("UPLOADING".equals(uploadStatus)) {
                                        // progress arrives as a double and is narrowed to float.
                                        float value =
                                                (float)
                                                        eventData.doubleValueWithKey(
                                                                "progress");
                                        feed.setConvertStatus(10);
                                        feed.setFileUploadProgress(value);

                                    } else if ("DONE".equals(uploadStatus)) {
                                        feed.setConvertStatus(30);
                                    } else if ("ERROR".equals(uploadStatus)) {
                                        feed.setConvertStatus(40);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Only cached ids are reported as deleted; an unknown id is ignored.
                            feed = feedsCache.remove(id);
                            if (feed != null) {
                                if (deletedFeeds == null) {
                                    deletedFeeds = new ArrayList<>();
                                }

                                deletedFeeds.add(feed);
                            }
                        }
                    }
                }

                // Nothing is reported once cleanup has cleared feedCallback, but the cache changes
                // above have already been made.
                if (feedCallback != null) {
                    if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsUpdated(updatedFeeds);
                    }

                    if (createdFeeds != null && !createdFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsCreated(createdFeeds);
                    }

                    if (deletedFeeds != null && !deletedFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsDeleted(deletedFeeds);
                    }
                }
            }
        }
    }

    /**
     * Raw feeds bypass feedsCache. Each ADD builds a new BinderFeed, UPDATE and DELETE entries are
     * ignored, and only rawFeedCallback is told.
     */
    private void handleRetrieveRawFeedsUpdated(final JsonResponse response) {
        Log.d("BinderFeedsInteractor", "handleRetrieveRawFeedsUpdated(),  response = {}", response);
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                List<JsonResponseData> feedsList =
                        respData.datasWithKey("raw_feeds");
                List<BinderFeed> createdFeeds = null;
                if (feedsList != null) {
                    for (JsonResponseData data : feedsList) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            // A new object for each ADD, even for an id seen before.
                            BinderFeed feed = BinderFeed.newInstance(id, binderObject.getObjectId());

                            if (createdFeeds == null) {
                                createdFeeds = new ArrayList<>();
                            }
                            // Exclude placeholder feed
                            if (!isPlaceholderFeed(feed)) {
                                createdFeeds.add(feed);
                            }
                        }
                    }
                }

                // With the two-argument init this stays null, and the batch is dropped.
                if (rawFeedCallback != null) {
                    if (createdFeeds != null && !createdFeeds.isEmpty()) {
                        rawFeedCallback.onBinderRawFeedsCreated(createdFeeds);
                    }
                }
            }
        }
    }

    /**
     * Snapshot for the all-feeds subscription. Each id is resolved through feedsCache, creating
     * and caching bare feeds for unknown ids, and type-810 feeds are cached but left out of the
     * list. The result follows the order of the id array.
     */
    private void handleFeedsResponse(JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            // For RETRIEVE_BOARD_FEEDS_V1, query result is in the key "data"
            String[] feedJsons = response.stringArrayValueWithKey("data");
            if (feedJsons != null) {
                for (String feedId : feedJsons) {
                    // Reusing the cached object keeps any local feed, such as a pending voice
                    // feed, as the same instance.
                    BinderFeed feed = feedsCache.get(feedId);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(this.binderObject.getObjectId());
                        feedsCache.put(feedId, feed);
                    }

                    // Filtered feeds stay in the cache, so a later update for them still finds the
                    // same object.
                    if (!isPlaceholderFeed(feed)) {
                        feeds.add(feed);
                    }
                }
            }

            // On success the callback gets a list, empty when the data array is missing.
            if (callback != null) {
                callback.onCompleted(feeds);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Pending-invite changes, reported through the same feedCallback as regular feeds. Unlike the
     * regular handler there is no too-many-feeds check, no type-810 filter and no event data, and
     * an UPDATE reports only ids already cached.
     */
    private void handleDelegateFeedsUpdated(JsonResponse response) {
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData respData = response.getDatas();
            if (respData != null) {
                List<JsonResponseData> feedsList =
                        respData.datasWithKey("delegate_feeds");
                BinderFeed feed;
                List<BinderFeed> createdFeeds = null;
                List<BinderFeed> updatedFeeds = null;
                List<BinderFeed> deletedFeeds = null;
                if (feedsList != null) {
                    for (JsonResponseData data : feedsList) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        // An ADD for a known id reuses its object and still reports it as created.
                        if ("ADD".equals(operation)) {
                            feed = delegateFeedsCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.newInstance(id, binderObject.getObjectId());
                                delegateFeedsCache.put(id, feed);
                            }
                            if (createdFeeds == null) {
                                createdFeeds = new ArrayList<BinderFeed>();
                            }
                            createdFeeds.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an unknown id is dropped.
                            feed = delegateFeedsCache.get(id);
                            if (feed != null) {
                                if (updatedFeeds == null) {
                                    updatedFeeds = new ArrayList<>();
                                }
                                updatedFeeds.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Only cached ids are reported as deleted.
                            feed = delegateFeedsCache.remove(id);
                            if (feed != null) {
                                if (deletedFeeds == null) {
                                    deletedFeeds = new ArrayList<BinderFeed>();
                                }
                                deletedFeeds.add(feed);
                            }
                        }
                    }
                }

                // Same report order as the regular handler: updated, created, deleted.
                if (feedCallback != null) {
                    if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsUpdated(updatedFeeds);
                    }

                    if (createdFeeds != null && !createdFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsCreated(createdFeeds);
                    }

                    if (deletedFeeds != null && !deletedFeeds.isEmpty()) {
                        feedCallback.onBinderFeedsDeleted(deletedFeeds);
                    }
                }
            }
        }
    }

    /**
     * Snapshot for the pending-invites subscription. It reads the delegate_feeds entries and
     * reuses cached feeds by id, with no type-810 filter.
     */
    private void handleDelegateFeedsResponse(
            JsonResponse response, Interactor.Callback<Collection<BinderFeed>> callback) {
        BinderFeed feed;
        JsonResponse.ResponseCodeType codeType = response.getCodeType();
        if (codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            // A success response without data goes to onError; with data but no list the callback
            // gets an empty list.
            if (data != null) {
                List<JsonResponseData> createFeeds =
                        data.datasWithKey("delegate_feeds");
                if (createFeeds != null) {
                    for (JsonResponseData feedData : createFeeds) {
                        String id = feedData.stringValueWithKey("id");
                        feed = delegateFeedsCache.get(id);
                        if (feed == null) {
                            feed = BinderFeed.newInstance(id, binderObject.getObjectId());
                            delegateFeedsCache.put(id, feed);
                        }

                        feeds.add(feed);
                    }
                }

                if (callback != null) {
                    callback.onCompleted(feeds);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Each element of the feeds array is a JSON string, parsed only to read its id. A malformed
     * element or one without an id throws inside the loop and is logged and skipped, so the rest
     * of the page still comes back; for example, three strings whose second is not JSON yield the
     * first and third feeds. Type-810 feeds are cached but not returned.
     */
    private List<BinderFeed> parseFeeds(JsonResponse response, String boardId) {
        // Empty list, not null, when the response has no data or no feeds key.
        List<BinderFeed> feeds = new ArrayList<>(0);
        JsonResponseData data = response.getDatas();
        if (data != null) {
            List<String> feedJsons = data.stringArrayValueWithKey("feeds");
            if (feedJsons != null) {
                // Sized to the element count; skipped or filtered elements leave it shorter.
                feeds = new ArrayList<>(feedJsons.size());
                for (String json : feedJsons) {
                    try {
                        // getString throws when id is missing, which sends that element to the
                        // catch below.
                        JSONObject jsonObj = new JSONObject(json);
                        String feedId = jsonObj.getString("id");
                        BinderFeed feed = feedsCache.get(feedId);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(feedId);
                            feed.setObjectId(this.binderObject.getObjectId());
                            feedsCache.put(feedId, feed);
                        }

                        // Exclude placeholder feed
                        if (!isPlaceholderFeed(feed)) {
                            feeds.add(feed);
                        }
                    } catch (Exception e) {
                        Log.w("BinderFeedsInteractor", "", e);
                    }
                }
            }
        }

        return feeds;
    }

    /**
     * True only for type 810. The ADD paths, the all-feeds snapshot and parseFeeds use it; UPDATE
     * lists and the pending-invite paths do not filter.
     */
    private static boolean isPlaceholderFeed(@NonNull BinderFeed feed) {
        if (feed.getType() == 810) {
            return true;
        }

        return false;
    }
}
