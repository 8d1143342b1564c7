/*
 * Turns the live session's meet binder feeds into chat messages, and sends text and files into
 * that binder. joinChat builds the feeds and file-import interactors and subscribes to all feeds.
 * It seeds messagesByFeed from the first snapshot, and only then sets componentValid, which
 * sendMessage and uploadFile check before anything else. Later feed events arrive through
 * feedCallback, which adds or removes messages and tells the event listener. quitChat, a failed
 * join and cleanup all go through releaseInteractors, which drops the interactors and the stored
 * messages.
 */
package com.belrazo.meetsdk.chat;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MxChatMessage;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponentBase;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Session chat on the meet binder's feeds. Comment feeds become comment messages and page-create
 * feeds become one file message per file. Messages are kept per feed id, in arrival order.
 */
public class ChatProviderImpl extends MxComponentBase implements ChatProvider {
    /**
     * Passed to the base component's constructor as well as used as the log tag.
     */
    private static final String TAG = "ChatProviderImpl";

    /**
     * Told once when chat is quit.
     */
    public interface OnChatLeftListener {
        void onChatLeft();
    }

    private MxBinderSdk binderSdk;
    /**
     * Null until joinChat and again after releaseInteractors; componentValid is true only while
     * both interactors exist, which is what lets sendMessage and uploadFile use them without a
     * null check.
     */
    private BinderFeedsInteractorImpl feedsInteractor;
    private FileImportInteractorImpl fileImportInteractor;
    /**
     * Set by joinChat and cleared by quitChat and cleanup; each notification checks it for null
     * first.
     */
    private OnChatEventListener eventListener;
    /**
     * Cleared as it is told, so notifyChatLeft reaches a listener at most once per
     * setChatLeftListener.
     */
    private OnChatLeftListener leftListener;
    /**
     * Kept here so that a listener set before joinChat is handed to the interactors when they are
     * built; the setters also forward it to an interactor that already exists.
     */
    private OnChatContentFilteredListener contentFilteredListener;
    private CorePreActionListener<TextMessagePayload> willSendMessageListener;
    /**
     * The chat messages of each feed, by feed id, in arrival order.
     */
    private final Map<String, List<ChatMessage>> messagesByFeed = new LinkedHashMap<>();

    public ChatProviderImpl(MxBinderSdk binderSdk, LiveSessionInteractor liveSession) {
        super(TAG, liveSession);
        this.binderSdk = binderSdk;
    }

    public void setChatLeftListener(OnChatLeftListener listener) {
        this.leftListener = listener;
    }

    /**
     * A field initializer, so the callback exists before joinChat passes it to the feeds
     * interactor.
     */
    private final BinderFeedsInteractor.OnBinderFeedCallback feedCallback = new BinderFeedsInteractor.OnBinderFeedCallback() {
        @Override
        public void onBinderFeedsCreated(List<BinderFeed> feedList) {
            List<ChatMessage> received = new ArrayList<>();
            List<ChatMessage> deleted = new ArrayList<>();
            // A comment-delete feed removes the matching comment message wherever it is stored;
            // every other feed goes through addFeed, which ignores feeds it already knows or that
            // carry no chat content.
            for (BinderFeed feed : feedList) {
                if (feed.getType() == Constants.BinderFeedType.FEED_BOARD_COMMENT_DELETE) {
                    BinderComment comment = feed.getBinderComment();
                    if (comment != null) {
                        deleted.addAll(removeMessage(comment.getId()));
                    }
                } else {
                    received.addAll(addFeed(feed));
                }
            }
            // Deletions are reported before receipts. For example, a batch holding a delete of
            // comment c1 and a new comment c2 gives onDeleteMessages with c1, then
            // onReceiveMessages with c2.
            if (eventListener != null) {
                if (!deleted.isEmpty()) {
                    eventListener.onDeleteMessages(ChatProviderImpl.this, deleted);
                }
                if (!received.isEmpty()) {
                    eventListener.onReceiveMessages(ChatProviderImpl.this, received);
                }
            }
        }

        @Override
        public void onBinderFeedsDeleted(List<BinderFeed> feedList) {
            List<ChatMessage> deleted = new ArrayList<>();
            for (BinderFeed feed : feedList) {
                // A deleted feed takes all of its messages with it at once; feed ids that were
                // never recorded are skipped.
                List<ChatMessage> messages = messagesByFeed.remove(feed.getId());
                if (messages != null) {
                    deleted.addAll(messages);
                }
            }
            if (eventListener != null && !deleted.isEmpty()) {
                eventListener.onDeleteMessages(ChatProviderImpl.this, deleted);
            }
        }
    };

    /**
     * Records the feed's messages and returns them; feeds already known or not about chat give an
     * empty list.
     */
    private List<ChatMessage> addFeed(BinderFeed feed) {
        List<ChatMessage> messages = new ArrayList<>();
        // A feed that is already recorded gives nothing, so a feed that arrives both in the first
        // snapshot and in a later created event is reported only once.
        if (messagesByFeed.containsKey(feed.getId())) {
            return messages;
        }
        String binderId = liveSession.getBinderId();
        int type = feed.getType();
        if (type == Constants.BinderFeedType.FEED_BOARD_COMMENT) {
            BinderComment comment = feed.getBinderComment();
            if (comment != null) {
                messages.add(new MxChatMessage(binderSdk, binderId, comment.getId(), MxChatMessage.CHAT_MESSAGE_TYPE_COMMENTS));
            }
        } else if (type == Constants.BinderFeedType.FEED_PAGES_CREATE
                || type == Constants.BinderFeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
            List<BinderFile> files = feed.getFiles();
            // When the feed's file list is empty but it has a single file, that file is used
            // instead.
            if (files.isEmpty() && feed.getFile() != null) {
                files.add(feed.getFile());
            }
            // One message per file: a page-create feed with three files yields three file messages
            // under one feed id.
            for (BinderFile file : files) {
                messages.add(new MxChatMessage(binderSdk, binderId, file.getId(), MxChatMessage.CHAT_MESSAGE_TYPE_FILES));
            }
        }
        // Feeds with no messages are not stored, so a later event for the same feed id is not
        // blocked by the check above.
        if (!messages.isEmpty()) {
            messagesByFeed.put(feed.getId(), messages);
        }
        return messages;
    }

    private List<ChatMessage> removeMessage(String commentId) {
        List<ChatMessage> removed = new ArrayList<>();
        // Every feed is scanned, because a comment's id is not its feed's id. Only comment-type
        // messages match, so a file message with the same id stays.
        for (List<ChatMessage> messages : messagesByFeed.values()) {
            Iterator<ChatMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                // Each stored message is built as an MxChatMessage in addFeed, so the cast holds.
                MxChatMessage message = (MxChatMessage) iterator.next();
                if (message.getType() == MxChatMessage.CHAT_MESSAGE_TYPE_COMMENTS
                        && TextUtils.equals(message.getId(), commentId)) {
                    iterator.remove();
                    removed.add(message);
                }
            }
        }
        return removed;
    }

    private void notifyChatLeft() {
        if (leftListener != null) {
            // The field is cleared before the call, so a quit made from inside onChatLeft does not
            // notify again.
            OnChatLeftListener listener = leftListener;
            leftListener = null;
            listener.onChatLeft();
        }
    }

    private void releaseInteractors() {
        // Dropped first, so sends and uploads fail with 260 from here on.
        componentValid = false;
        if (feedsInteractor != null) {
            feedsInteractor.cleanup();
            feedsInteractor = null;
        }
        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
        // Cleared so that getMessages returns an empty list after leaving.
        messagesByFeed.clear();
    }

    /**
     * Subscribes to the binder's feeds. The existing chat messages are in getMessages() once the
     * callback completes; later ones reach the listener.
     */
    public void joinChat(OnChatEventListener listener, final ApiCallback<Void> callback) {
        postLogToServer("joinChat");
        BinderObject binderObject = liveSession != null ? liveSession.getBinderObject() : null;
        // Fails with 261 when there is no session or the session has no binder; no listener or
        // interactor is set up in that case.
        if (binderObject == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(261));
            }
            return;
        }
        // Set before subscribing, so feed events that follow the subscribe are delivered.
        eventListener = listener;
        feedsInteractor = new BinderFeedsInteractorImpl();
        feedsInteractor.init(binderObject, feedCallback);
        // Listeners given earlier through the setters reach the new interactors here.
        feedsInteractor.setWillSendMessageListener(willSendMessageListener);
        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.init(binderObject);
        fileImportInteractor.setChatContentFilteredListener(contentFilteredListener);

        feedsInteractor.subscribeAllFeeds(new Interactor.Callback<Collection<BinderFeed>>() {
            @Override
            public void onCompleted(Collection<BinderFeed> feeds) {
                // The first feeds are recorded without telling the listener; callers read them
                // through getMessages.
                if (feeds != null) {
                    for (BinderFeed feed : feeds) {
                        addFeed(feed);
                    }
                }
                // From here on sendMessage and uploadFile accept calls.
                componentValid = true;
                // The size counts feeds that hold messages, not the messages themselves: one feed
                // with three files counts as one.
                postLogToServer("joinChat completed messages=" + messagesByFeed.size());
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                postLogToServer("joinChat failed code=" + errorCode + " message=" + message);
                // A failed subscribe undoes the interactor setup, so sends and uploads keep
                // failing with 260.
                releaseInteractors();
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                }
            }
        });
    }

    @Override
    public void quitChat(ApiCallback<Void> callback) {
        postLogToServer("quitChat");
        // The interactors are released before the left listener is told, so the listener sees the
        // chat already closed. This also completes when the chat was never joined.
        releaseInteractors();
        eventListener = null;
        notifyChatLeft();
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void sendMessage(String message, @Nullable TextMessagePayload payload, final ApiCallback<Void> callback) {
        // Checks run in this order: 260 when the chat is not joined, then 2 for null or empty
        // text.
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        if (TextUtils.isEmpty(message)) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }
        feedsInteractor.sendTextMessage(message, null, null, null, null, null, payload, null, false, null,
                new Interactor.Callback<BinderFeed>() {
                    @Override
                    public void onCompleted(BinderFeed result) {
                        // Success carries no result; the feed handed back by the interactor is not
                        // passed on.
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        postLogToServer("sendMessage failed code=" + errorCode + " message=" + errorMessage);
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                        }
                    }
                });
    }

    @Override
    public List<ChatMessage> getMessages() {
        // Flattened in feed arrival order, keeping each feed's own message order, into a new list
        // on each call.
        List<ChatMessage> messages = new ArrayList<>();
        for (List<ChatMessage> feedMessages : messagesByFeed.values()) {
            messages.addAll(feedMessages);
        }
        return messages;
    }

    /**
     * Uploads a local file by path, or else by uri. A file with neither fails with 771 and a failed
     * upload with 772.
     */
    @Override
    public void uploadFile(FileInfo file, final ApiCallback<Void> callback) {
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        if (file == null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }
        Interactor.Callback<BinderFile> uploadCallback = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                postLogToServer("uploadFile failed code=" + errorCode + " message=" + errorMessage);
                if (callback != null) {
                    // Every upload error becomes 772 and keeps only the message; the original code
                    // goes to the server log alone.
                    callback.onFailed(SessionErrorImp.getError(772, errorMessage));
                }
            }
        };
        // A path is used only if a file exists there; otherwise the uri is used, and it needs a
        // name. For example, a stale path together with a uri and a name uploads from the uri.
        if (!TextUtils.isEmpty(file.getPath()) && new File(file.getPath()).exists()) {
            fileImportInteractor.uploadResourceFile(file.getRequestId(), null, file.getPath(), file.getName(),
                    false, null, uploadCallback);
        } else if (file.getUri() != null && !TextUtils.isEmpty(file.getName())) {
            fileImportInteractor.uploadResourceFile(file.getRequestId(), null, file.getUri(), file.getName(),
                    false, null, uploadCallback);
        } else if (callback != null) {
            callback.onFailed(SessionErrorImp.getError(771));
        }
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        // Stored so that a later joinChat passes it to the new interactor.
        contentFilteredListener = listener;
        if (fileImportInteractor != null) {
            fileImportInteractor.setChatContentFilteredListener(listener);
        }
    }

    @Override
    public void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener) {
        willSendMessageListener = listener;
        if (feedsInteractor != null) {
            feedsInteractor.setWillSendMessageListener(listener);
        }
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        // Unlike quitChat, the left listener is dropped without being told. The session is cleared
        // too, so a later joinChat finds no binder and fails with 261.
        releaseInteractors();
        eventListener = null;
        leftListener = null;
        liveSession = null;
        binderSdk = null;
    }

}
