/*
 * Connects one board page to the binder SDK. Each public method builds a JsonRequest from the
 * page's id and object id, sends it, and turns the JSON reply into entity objects or a Void result
 * for the caller's callback. Subscriptions for page events, elements, comments, position comments
 * and file activities each register a listener under a random request id. Their handlers keep
 * id-to-object caches and report created, updated and deleted batches to the page callback. init
 * must run before any method that reads the page field, and cleanup unregisters the listeners and
 * ends the page subscription.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class PageProfileInteractorImpl implements PageProfileInteractor {
    private final static String TAG = "PageProfileInteractor";
    /**
     * Taken once from SdkFactory in the constructor, and used for every request and listener
     * registration. Some paths read the resource temp folder through SdkFactory.getBinderSdk()
     * again instead of this field.
     */
    private MxBinderSdk binderSdk;
    private BinderPage page;
    /**
     * Random request id under which the current elements listener is registered. It is null when
     * no elements subscription is live, and each subscribeElements call replaces it.
     */
    private String elementsSubscriptionId;
    /**
     * Created on the first subscribe call and reused by later calls, so only one page-event
     * listener exists. Only unsubscribe clears it.
     */
    private String pageSubscriptionId;
    /**
     * Shared by subscribeComments and subscribeActivities. Each one unregisters whatever listener
     * this slot holds before registering its own, so only the most recent of the two stays
     * registered.
     */
    private String commentsSubscriptionId;
    private String positionCommentsSubscriptionId;
    /**
     * Id-to-instance caches filled by the subscription handlers. They let a later push for the
     * same id report the same object the caller already holds. Entries leave only on DELETE
     * pushes, and elementMap is also cleared at the start of subscribeElements.
     */
    private Map<String, BinderPageElement> elementMap;
    private Map<String, BinderComment> commentMap;
    private Map<String, BinderPositionComment> positionCommentMap;
    /**
     * Cache for file-activity feeds, filled by handleActivitiesResponse and handleActivitiesUpdate
     * in the same way the other maps are filled.
     */
    private Map<String, BinderFeed> feedMap;
    /**
     * Receives pushed page events and change batches. When it is null the handlers still update
     * the caches but report nothing.
     */
    private OnBinderPageCallback pageCallback;
    /**
     * Optional hook that supplies custom info before a comment is created or updated. While it is
     * set, the comment methods first take a detour through it.
     */
    private OnCustomChatContentCallback customChatContentCallback;
    /**
     * Optional pre-send hook. It can veto a text comment, a comment update or a position comment
     * before the request goes out.
     */
    private CorePreActionListener<TextMessagePayload> willSendMessageListener;

    /**
     * Only the SDK handle and empty caches are set up here. The page stays null until init, so
     * request methods called earlier would fail on the page field.
     */
    public PageProfileInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
        this.elementMap = new HashMap();
        this.commentMap = new HashMap();
        this.positionCommentMap = new HashMap();
        this.feedMap = new HashMap();
    }

    /**
     * Replaces the page and callback only. Caches and subscription ids stay in place, so a second
     * init on another page still carries the first page's cached objects and listeners.
     */
    @Override
    public void init(BinderPage page, OnBinderPageCallback pageCallback) {
        this.page = page;
        this.pageCallback = pageCallback;
    }

    @Override
    public void setCustomChatContentCallback(OnCustomChatContentCallback callback) {
        this.customChatContentCallback = callback;
    }

    @Override
    public void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener) {
        this.willSendMessageListener = listener;
    }

    /**
     * Sends SUBSCRIBE_BOARD_PAGE as a long request so the SDK keeps delivering page events under
     * pageSubscriptionId. Calling it again resends the request under the same id without
     * registering a second listener.
     */
    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_PAGE");
        if (TextUtils.isEmpty(this.pageSubscriptionId)) {
            this.pageSubscriptionId = java.util.UUID.randomUUID().toString();
            // The listener routes only pushed events to handlePageUpdated. The longRequestId
            // argument is not used, because the id is already fixed in the field.
            this.binderSdk.registerSubscribeListener(this.pageSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse response, String longRequestId) {
                    PageProfileInteractorImpl.this.handlePageUpdated(response);
                }

                // The direct reply to the subscribe request is ignored. Only later pushes arriving
                // through onResponse are acted on.
                @Override
                public void onExecute(JsonResponse response, String longRequestId) {}
            });
        }
        req.setRequestId(this.pageSubscriptionId);
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", req);
        this.binderSdk.sendLongRequest(req);
    }

    /**
     * Opens a fresh elements subscription. First it clears the cache and drops the old listener,
     * then it registers a new listener under a new random id and sends RETRIEVE_LIST for the
     * "elements" property with the subscribe flag. The initial list comes through onExecute to the
     * given callback, and later changes come through onResponse to the page callback.
     */
    @Override
    public void subscribeElements(final @Nullable Interactor.Callback<List<BinderPageElement>> callback) {
        // Clearing the cache before the new list arrives means the initial list builds new element
        // objects. Instances handed out by an earlier subscription are no longer updated by
        // pushes.
        this.elementMap.clear();
        // Unregisters the previous listener before its id is overwritten. Without this, the old
        // listener would stay registered and keep handling pushes into the same cache.
        unsubscribeElements();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        this.elementsSubscriptionId = java.util.UUID.randomUUID().toString();
        this.binderSdk.registerSubscribeListener(this.elementsSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handleElementsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handleElementsResponse(response, callback);
            }
        });
        req.setRequestId(this.elementsSubscriptionId);
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("property", "elements");
        // Without the subscribe flag the request would be a one-time list fetch, and the
        // onResponse branch would have no pushes to handle.
        req.setSubscribe(true);
        this.binderSdk.sendLongRequest(req);
    }

    /**
     * Works like subscribeElements for the "page_comments" property. Unlike elements, commentMap
     * is not cleared here, so comments already cached keep their instances across resubscription.
     */
    @Override
    public void subscribeComments(final @Nullable Interactor.Callback<List<BinderComment>> callback) {
        unsubscribeComments();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        this.commentsSubscriptionId = java.util.UUID.randomUUID().toString();
        this.binderSdk.registerSubscribeListener(this.commentsSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handleCommentsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handleCommentsResponse(response, callback);
            }
        });
        req.setRequestId(this.commentsSubscriptionId);
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("property", "page_comments");
        req.setSubscribe(true);
        this.binderSdk.sendLongRequest(req);
    }

    /**
     * Works like subscribeComments for the "page_position_comments" property, with its own id slot
     * and cache. It therefore does not disturb the comments or activities subscriptions.
     */
    @Override
    public void subscribePositionComments(final @Nullable Interactor.Callback<List<BinderPositionComment>> callback) {
        unsubscribePositionComments();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        this.positionCommentsSubscriptionId = java.util.UUID.randomUUID().toString();
        this.binderSdk.registerSubscribeListener(this.positionCommentsSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handlePositionCommentsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handlePositionCommentsResponse(response, callback);
            }
        });
        req.setRequestId(this.positionCommentsSubscriptionId);
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("property", "page_position_comments");
        req.setSubscribe(true);
        this.binderSdk.sendLongRequest(req);
    }

    /**
     * Subscribes to the "file_activities" property. The item id is the page's file id rather than
     * the page id, and the listener is stored in the same id slot that subscribeComments uses.
     * Results are cached in feedMap and reported through the activity callbacks.
     */
    @Override
    public void subscribeActivities(boolean onlyPageActivities, @Nullable final Interactor.Callback<List<BinderFeed>> callback) {
        // Because the slot is shared, this also unregisters a live comments subscription. After
        // this call, comment pushes stop reaching handleCommentsUpdate.
        unsubscribeComments();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        this.commentsSubscriptionId = java.util.UUID.randomUUID().toString();
        this.binderSdk.registerSubscribeListener(this.commentsSubscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handleActivitiesUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String longRequestId) {
                PageProfileInteractorImpl.this.handleActivitiesResponse(response, callback);
            }
        });
        req.setRequestId(this.commentsSubscriptionId);
        // With no file on the page, the request is sent without an item id at all.
        if (this.page.getFile() != null) {
            req.setItemId(this.page.getFile().getId());
        }
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("property", "file_activities");
        // The page id is added when onlyPageActivities is false and omitted when it is true.
        if (!onlyPageActivities) {
            req.addDataItem("page_id", this.page.getId());
        }
        req.setSubscribe(true);
        this.binderSdk.sendLongRequest(req);
    }

    /**
     * Turns the initial elements reply into a list. Ids already in elementMap reuse their cached
     * instance, and new ids get a fresh element stamped with the page's object id and cached. A
     * null response is only logged, so the callback is never called in that case.
     */
    private void handleElementsResponse(JsonResponse response, Interactor.Callback<List<BinderPageElement>> callback) {
        if (response == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> elements = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            // A success reply with no data or no "elements" list still completes, with an empty
            // list rather than an error.
            if (datas != null && (items = datas.datasWithKey("elements")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String elementId = data.stringValueWithKey("id");
                    BinderPageElement element = this.elementMap.get(elementId);
                    if (element == null) {
                        element = new BinderPageElement();
                        element.setId(elementId);
                        element.setObjectId(this.page.getObjectId());
                        this.elementMap.put(elementId, element);
                    }
                    elements.add(element);
                }
            }
            if (callback != null) {
                callback.onCompleted(elements);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Applies one pushed batch of element changes to the cache and reports it. For example, a
     * batch [ADD e1, UPDATE e2 not cached, DELETE e3 cached] reports created [e1] and deleted
     * [e3], while the unknown e2 update is skipped. Non-success pushes are ignored.
     */
    private void handleElementsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPageElement> updated = new ArrayList<>();
            List<BinderPageElement> created = new ArrayList<>();
            List<BinderPageElement> deleted = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("elements")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String elementId = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    // ADD reuses a cached instance when the id is already known, so a repeated ADD
                    // reports the same object again instead of creating a duplicate.
                    if ("ADD".equals(operation)) {
                        BinderPageElement element = this.elementMap.get(elementId);
                        if (element == null) {
                            element = new BinderPageElement();
                            element.setId(elementId);
                            element.setObjectId(this.page.getObjectId());
                            this.elementMap.put(elementId, element);
                        }
                        created.add(element);
                    } else if ("UPDATE".equals(operation)) {
                        BinderPageElement element = this.elementMap.get(elementId);
                        if (element != null) {
                            updated.add(element);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderPageElement element = this.elementMap.remove(elementId);
                        if (element != null) {
                            deleted.add(element);
                        }
                    }
                }
            }
            // Batches are dispatched in a fixed order: created, then updated, then deleted. Empty
            // batches are not dispatched at all.
            if (this.pageCallback != null) {
                if (!created.isEmpty()) {
                    this.pageCallback.onPageElementsCreated(created);
                }
                if (!updated.isEmpty()) {
                    this.pageCallback.onPageElementsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    this.pageCallback.onPageElementsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Maps each entry of the pushed "event" list to a page callback by its name. One push can fire
     * several callbacks in list order, and unrecognised names are skipped. With no page callback
     * the events are read but go nowhere.
     */
    private void handlePageUpdated(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }
        if (response.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
            return;
        }
        JsonResponseData datas = response.getDatas();
        List events;
        if (datas != null && (events = datas.datasWithKey("event")) != null) {
            for (JsonResponseData data : (List<JsonResponseData>) events) {
                String name = data.stringValueWithKey("name");
                if ("PAGE_VECTOR_UPDATED".equals(name)) {
                    if (this.pageCallback != null) {
                        this.pageCallback.onPageVectorUpdated();
                    }
                } else if ("PAGE_UPDATED".equals(name)) {
                    if (this.pageCallback != null) {
                        this.pageCallback.onPageUpdated();
                    }
                } else if ("PAGE_DELETED".equals(name)) {
                    if (this.pageCallback != null) {
                        this.pageCallback.onPageDeleted();
                    }
                }
            }
        }
    }

    /**
     * Same flow as handleElementsResponse, reading the "page_comments" list and caching through
     * commentMap. A null response is logged and the callback is left uncalled.
     */
    private void handleCommentsResponse(JsonResponse response, Interactor.Callback<List<BinderComment>> callback) {
        if (response == null) {
            Log.w(TAG, "handleCommentsResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> comments = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("page_comments")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String commentId = data.stringValueWithKey("id");
                    BinderComment comment = this.commentMap.get(commentId);
                    if (comment == null) {
                        comment = new BinderComment();
                        comment.setId(commentId);
                        comment.setObjectId(this.page.getObjectId());
                        this.commentMap.put(commentId, comment);
                    }
                    comments.add(comment);
                }
            }
            if (callback != null) {
                callback.onCompleted(comments);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Same ADD/UPDATE/DELETE handling as handleElementsUpdate, applied to commentMap. The batches
     * go to the onPageComments callbacks.
     */
    private void handleCommentsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderComment> updated = new ArrayList<>();
            List<BinderComment> created = new ArrayList<>();
            List<BinderComment> deleted = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("page_comments")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String commentId = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        BinderComment comment = this.commentMap.get(commentId);
                        if (comment == null) {
                            comment = new BinderComment();
                            comment.setId(commentId);
                            comment.setObjectId(this.page.getObjectId());
                            this.commentMap.put(commentId, comment);
                        }
                        created.add(comment);
                    } else if ("UPDATE".equals(operation)) {
                        BinderComment comment = this.commentMap.get(commentId);
                        if (comment != null) {
                            updated.add(comment);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderComment comment = this.commentMap.remove(commentId);
                        if (comment != null) {
                            deleted.add(comment);
                        }
                    }
                }
            }
            if (this.pageCallback != null) {
                if (!created.isEmpty()) {
                    this.pageCallback.onPageCommentsCreated(created);
                }
                if (!updated.isEmpty()) {
                    this.pageCallback.onPageCommentsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    this.pageCallback.onPageCommentsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Same flow as handleElementsResponse for the "file_activities" list. Each id becomes a cached
     * BinderFeed stamped with the page's object id.
     */
    private void handleActivitiesResponse(JsonResponse response, Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG, "handleActivitisResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("file_activities")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String feedId = data.stringValueWithKey("id");
                    BinderFeed feed = this.feedMap.get(feedId);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(this.page.getObjectId());
                        this.feedMap.put(feedId, feed);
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
    }

    /**
     * Same ADD/UPDATE/DELETE handling as handleElementsUpdate, applied to feedMap. The batches go
     * to the onPageActivities callbacks.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleCommentsUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> updated = new ArrayList<>();
            List<BinderFeed> created = new ArrayList<>();
            List<BinderFeed> deleted = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("file_activities")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String feedId = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        BinderFeed feed = this.feedMap.get(feedId);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(feedId);
                            feed.setObjectId(this.page.getObjectId());
                            this.feedMap.put(feedId, feed);
                        }
                        created.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        BinderFeed feed = this.feedMap.get(feedId);
                        if (feed != null) {
                            updated.add(feed);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderFeed feed = this.feedMap.remove(feedId);
                        if (feed != null) {
                            deleted.add(feed);
                        }
                    }
                }
            }
            if (this.pageCallback != null) {
                if (!created.isEmpty()) {
                    this.pageCallback.onPageActivitiesCreated(created);
                }
                if (!updated.isEmpty()) {
                    this.pageCallback.onPageActivitiesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    this.pageCallback.onPageActivitiesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Same flow as handleElementsResponse for the "page_position_comments" list, caching in
     * positionCommentMap.
     */
    private void handlePositionCommentsResponse(JsonResponse response, Interactor.Callback<List<BinderPositionComment>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> comments = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("page_position_comments")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String commentId = data.stringValueWithKey("id");
                    BinderPositionComment comment = this.positionCommentMap.get(commentId);
                    if (comment == null) {
                        comment = new BinderPositionComment();
                        comment.setId(commentId);
                        comment.setObjectId(this.page.getObjectId());
                        this.positionCommentMap.put(commentId, comment);
                    }
                    comments.add(comment);
                }
            }
            if (callback != null) {
                callback.onCompleted(comments);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Same ADD/UPDATE/DELETE handling as handleElementsUpdate, applied to positionCommentMap. The
     * batches go to the onPositionComments callbacks.
     */
    private void handlePositionCommentsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderPositionComment> updated = new ArrayList<>();
            List<BinderPositionComment> created = new ArrayList<>();
            List<BinderPositionComment> deleted = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List items;
            if (datas != null && (items = datas.datasWithKey("page_position_comments")) != null) {
                for (JsonResponseData data : (List<JsonResponseData>) items) {
                    String commentId = data.stringValueWithKey("id");
                    String operation = data.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        BinderPositionComment comment = this.positionCommentMap.get(commentId);
                        if (comment == null) {
                            comment = new BinderPositionComment();
                            comment.setId(commentId);
                            comment.setObjectId(this.page.getObjectId());
                            this.positionCommentMap.put(commentId, comment);
                        }
                        created.add(comment);
                    } else if ("UPDATE".equals(operation)) {
                        BinderPositionComment comment = this.positionCommentMap.get(commentId);
                        if (comment != null) {
                            updated.add(comment);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderPositionComment comment = this.positionCommentMap.remove(commentId);
                        if (comment != null) {
                            deleted.add(comment);
                        }
                    }
                }
            }
            if (this.pageCallback != null) {
                if (!created.isEmpty()) {
                    this.pageCallback.onPositionCommentsCreated(created);
                }
                if (!updated.isEmpty()) {
                    this.pageCallback.onPositionCommentsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    this.pageCallback.onPositionCommentsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Wraps the element in a one-item list. A single delete therefore sends the same
     * DELETE_PAGE_ELEMENT request a batch would.
     */
    @Override
    public void deleteElement(BinderPageElement element, Interactor.Callback<Void> callback) {
        deleteElements(Arrays.asList(new BinderPageElement[]{element}), callback);
    }

    /**
     * Sends only the element ids, under the page as item id. The cache is not touched here;
     * entries leave elementMap when the server's DELETE push arrives.
     */
    @Override
    public void deleteElements(List<BinderPageElement> elements, Interactor.Callback<Void> callback) {
        // A null or empty list is only logged. No request is sent and the callback is never
        // called.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        List<String> elementIds = new ArrayList();
        for (BinderPageElement element : elements) {
            elementIds.add(element.getId());
        }
        req.addDataItem("elements", elementIds);
        Log.i(TAG, "deleteElements(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Shortest form: it uses type 0, no resources and isSilent false.
     */
    @Override
    public void createElement(String svgTag, Interactor.Callback<BinderPageElement> callback) {
        createElement(svgTag, 0, callback, false);
    }

    @Override
    public void createElement(String svgTag, int type, Interactor.Callback<BinderPageElement> callback, boolean isSilent) {
        createElement(svgTag, type, (String) null, (String) null, callback, isSilent);
    }

    /**
     * Wraps a single resource name and path into one-item lists. A null argument stays null, so
     * the list overload adds nothing for it.
     */
    @Override
    public void createElement(String svgTag, int type, String resourceName, String resourcePath, Interactor.Callback<BinderPageElement> callback, boolean isSilent) {
        List<String> resourceNames = null;
        if (resourceName != null) {
            resourceNames = Arrays.asList(new String[]{resourceName});
        }
        List<String> resourcePaths = null;
        if (resourcePath != null) {
            resourcePaths = Arrays.asList(new String[]{resourcePath});
        }
        createElement(svgTag, type, resourceNames, resourcePaths, callback, isSilent);
    }

    /**
     * Creates a page element from an SVG tag plus optional resource files. The reply's "item_id"
     * is resolved to a cached element or a new uncached one.
     */
    @Override
    public void createElement(String svgTag, int type, List<String> resourceNames, List<String> resourcePaths, final Interactor.Callback<BinderPageElement> callback, boolean isSilent) {
        // An empty tag is only logged and returns without calling the callback.
        if (TextUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        // The request is marked silent when the SDK reports that notifications are off for this
        // binder. This is separate from isSilent, which travels as the "supress_feed" option.
        if (this.binderSdk.isSendNotificationOff(this.page.getBinderId())) {
            req.setSilent(true);
        }
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", Integer.valueOf(type));
        // resource_names is sent only when given, but resource_paths is always sent, as an empty
        // list when there are no paths.
        if (resourceNames != null) {
            req.addDataItem("resource_names", resourceNames);
        }
        List<String> filePaths = new ArrayList();
        if (resourcePaths != null) {
            // Each non-empty path is copied into the SDK temp folder, and the copy's absolute path
            // is what gets sent. Empty entries are skipped, so with names [a, b] and paths
            // ["/x/a.png", ""] only one path is sent.
            for (String filePath : resourcePaths) {
                if (!TextUtils.isEmpty(filePath)) {
                    File file = CoreFileUtil.copyFileToDirectory(filePath, SdkFactory.getBinderSdk().getResourceTempFolder());
                    filePaths.add(file.getAbsolutePath());
                }
            }
        }
        req.addDataItem("resource_paths", filePaths);
        req.addOptionItem("supress_feed", isSilent);
        Log.i(TAG, "createElement(), req={}", req);
        this.binderSdk.sendRequest(req, (response, requestId) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderPageElement element = null;
                JsonResponseData data = response.getDatas();
                // A success reply with no data completes with a null element.
                if (data != null) {
                    String elementId = data.stringValueWithKey("item_id");
                    // A newly created element is not put into elementMap here. If the server's ADD
                    // push for the same id arrives and the id is still missing,
                    // handleElementsUpdate builds a second instance.
                    element = PageProfileInteractorImpl.this.elementMap.get(elementId);
                    if (element == null) {
                        element = new BinderPageElement();
                        element.setId(elementId);
                        element.setObjectId(PageProfileInteractorImpl.this.page.getObjectId());
                    }
                }
                if (callback != null) {
                    callback.onCompleted(element);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Only a null tag is rejected; an empty tag is still sent. The reply's "element_id" becomes a
     * new BinderSignatureElement, which is not cached and not looked up in elementMap.
     */
    @Override
    public void createSignatureElement(String svgTag, int type, final Interactor.Callback<BinderPageElement> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        if (this.binderSdk.isSendNotificationOff(this.page.getBinderId())) {
            req.setSilent(true);
        }
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("type", Integer.valueOf(type));
        Log.i(TAG, "createSignatureElement(), req={}", req);
        this.binderSdk.sendRequest(req, (response, requestId) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderSignatureElement element = null;
                JsonResponseData data = response.getDatas();
                if (data != null) {
                    String elementId = data.stringValueWithKey("element_id");
                    element = new BinderSignatureElement();
                    element.setId(elementId);
                    element.setObjectId(PageProfileInteractorImpl.this.page.getObjectId());
                }
                if (callback != null) {
                    callback.onCompleted(element);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Shared request builder for the update calls. The item id is the element's own id rather than
     * the page id. resource_names is added even when null, and resource paths are copied into the
     * temp folder the same way as in createElement.
     */
    @NonNull
    private JsonRequest buildUpdateElementRequest(String type, @NonNull BinderPageElement element, @NonNull String svgTag, List<String> resourceNames, List<String> resourcePaths) {
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("resource_names", resourceNames);
        List<String> filePaths = new ArrayList();
        if (resourcePaths != null) {
            for (String filePath : resourcePaths) {
                if (!TextUtils.isEmpty(filePath)) {
                    File file = CoreFileUtil.copyFileToDirectory(filePath, SdkFactory.getBinderSdk().getResourceTempFolder());
                    filePaths.add(file.getAbsolutePath());
                }
            }
        }
        req.addDataItem("resource_paths", filePaths);
        return req;
    }

    @Override
    public void updateSignatureElement(@NonNull BinderPageElement element, @NonNull String svgTag, List<String> resourceNames, List<String> resourcePaths, Interactor.Callback<Void> callback) {
        JsonRequest req = buildUpdateElementRequest("UPDATE_PAGE_SIGNATURE_ELEMENT", element, svgTag, resourceNames, resourcePaths);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Needs a non-null list, because isEmpty is called on it directly. An empty list is logged and
     * returns with no request and no callback.
     */
    @Override
    public void deleteSignatureElements(@NonNull List<BinderPageElement> elements, Interactor.Callback<Void> callback) {
        if (elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        List<String> elementIds = new ArrayList();
        for (BinderPageElement element : elements) {
            elementIds.add(element.getId());
        }
        req.addDataItem("elements", elementIds);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A null signee or a null page is only logged, and the callback is not called. The request is
     * addressed to the element, and the signee's id is passed as data.
     */
    @Override
    public void assignSignatureElementTo(@NonNull BinderPageElement element, BinderSignee signee, Interactor.Callback<Void> callback) {
        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }
        if (this.page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("signee_id", signee.getId());
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Addressed to the element, like assign, but carries no signee. A null page is logged without
     * calling the callback.
     */
    @Override
    public void unassignSignatureElement(@NonNull BinderPageElement element, Interactor.Callback<Void> callback) {
        if (this.page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(this.page.getObjectId());
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Picks one of two paths. If either resource name or path is empty, it goes straight to a
     * local update; otherwise it uploads the resource first with isOffline true. For example,
     * svgTag null and no resource sends is_signed false, while svgTag "t" and no resource sends
     * the element's isLocalSigned value.
     */
    @Override
    public void signElementOffline(@NonNull BinderSignatureElement element, String svgTag, String resourceName, String resourcePath, Interactor.Callback<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);
        if (TextUtils.isEmpty(resourceName) || TextUtils.isEmpty(resourcePath)) {
            boolean isSigned = element.isLocalSigned();
            // A null tag always forces is_signed false. An empty tag keeps isLocalSigned, but
            // updateSignatureElementOffline then omits svg_tag.
            if (svgTag == null) {
                isSigned = false;
            }
            updateSignatureElementOffline(element, svgTag, isSigned, callback);
            return;
        }
        uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, true, callback);
    }

    /**
     * Online counterpart of signElementOffline. It has no null-tag override: without resources it
     * sends UPDATE_PAGE_SIGNATURE_ELEMENT with isLocalSigned, and with resources it uploads first
     * with isOffline false.
     */
    @Override
    public void signElement(@NonNull BinderSignatureElement element, String svgTag, String resourceName, String resourcePath, Interactor.Callback<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);
        if (TextUtils.isEmpty(resourceName) || TextUtils.isEmpty(resourcePath)) {
            updateSignatureElementOnline(element, svgTag, element.isLocalSigned(), callback);
        } else {
            uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, false, callback);
        }
    }

    /**
     * Uploads the signature resource under the page, then chains the element update: the local one
     * when isOffline is true, the online one otherwise. The callback is reached only through that
     * chained update, or through onError when the upload fails.
     */
    @Override
    public void uploadSignatureElementResource(BinderSignatureElement element, String svgTag, String resourceName, String resourcePath, final boolean isOffline, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, Boolean.valueOf(isOffline), callback);
        if (this.page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        if (!TextUtils.isEmpty(resourceName)) {
            req.addDataItem("resource_name", resourceName);
        }
        if (!TextUtils.isEmpty(resourcePath)) {
            req.addDataItem("resource_path", resourcePath);
        }
        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        this.binderSdk.sendRequest(req, (response, requestId) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (isOffline) {
                    // After an offline upload, the update is skipped while AnnotationDataMgr is
                    // resetting elements or its sign stage is 3 or 0. The callback is not called
                    // in that case.
                    if (AnnotationDataMgr.getInstance().isResettingElements() || AnnotationDataMgr.getInstance().getSignStage() == 3 || AnnotationDataMgr.getInstance().getSignStage() == 0) {
                        Log.i(PageProfileInteractorImpl.TAG, "no need update element");
                    } else {
                        // isLocalSigned is read when the upload reply arrives, not when signing
                        // started, so changes made to the element in between are reflected.
                        PageProfileInteractorImpl.this.updateSignatureElementOffline(element, svgTag, element.isLocalSigned(), callback);
                    }
                } else {
                    PageProfileInteractorImpl.this.updateSignatureElementOnline(element, svgTag, element.isLocalSigned(), callback);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Sends LOCAL_UPDATE_SIGNATURE_ELEMENT, addressed to the element. svg_tag is included only
     * when non-empty. A null page is logged and returns without calling the callback.
     */
    private void updateSignatureElementOffline(@NonNull BinderPageElement element, String svgTag, boolean isSigned, Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, Boolean.valueOf(isSigned), callback);
        if (this.page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(this.page.getObjectId());
        if (!TextUtils.isEmpty(svgTag)) {
            req.addDataItem("svg_tag", svgTag);
        }
        // read-only elements are always reported as signed
        if (element.isReadOnly()) {
            isSigned = true;
        }
        req.addDataItem("is_signed", isSigned);
        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends UPDATE_PAGE_SIGNATURE_ELEMENT for the element. Unlike the offline path, svg_tag is
     * added unconditionally and there is no read-only override of is_signed.
     */
    private void updateSignatureElementOnline(@NonNull BinderPageElement element, @NonNull String svgTag, boolean isSigned, Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, Boolean.valueOf(isSigned), callback);
        JsonRequest req = new JsonRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("is_signed", Boolean.valueOf(isSigned));
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Update without resource files; null names and paths go to the full overload.
     */
    @Override
    public void updateElement(BinderPageElement element, String svgTag, final Interactor.Callback<BinderPageElement> callback) {
        updateElement(element, svgTag, null, null, callback);
    }

    /**
     * A null element or null tag is only logged, without calling the callback; an empty tag is
     * allowed. The reply's "item_id" is resolved through elementMap the same way as in
     * createElement.
     */
    @Override
    public void updateElement(BinderPageElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, final Interactor.Callback<BinderPageElement> callback) {
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        JsonRequest req = buildUpdateElementRequest("UPDATE_PAGE_ELEMENT", element, svgTag, resourceNames, resourcePaths);
        Log.i(TAG, "updateElement(), req={}", req);
        this.binderSdk.sendRequest(req, (response, requestId) -> {
            BinderPageElement updatedElement = null;
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                if (data != null) {
                    String elementId = data.stringValueWithKey("item_id");
                    updatedElement = PageProfileInteractorImpl.this.elementMap.get(elementId);
                    if (updatedElement == null) {
                        updatedElement = new BinderPageElement();
                        updatedElement.setId(elementId);
                        updatedElement.setObjectId(PageProfileInteractorImpl.this.page.getObjectId());
                    }
                }
                if (callback != null) {
                    callback.onCompleted(updatedElement);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Plain comment with no original comment, no preset custom content and no payload. The hooks
     * therefore run if they are set.
     */
    @Override
    public void createComment(String text, String richText, List<String> mentionedIds, String mediaPath, long mediaLength, final Interactor.Callback<BinderComment> callback) {
        createComment(text, richText, mentionedIds, mediaPath, mediaLength, null, null, null, callback);
    }

    /**
     * Can take up to three passes. If the custom-content hook is set and no content was given, it
     * asks the hook for custom info and re-enters with that content. Next, for a text comment with
     * no payload, the will-send listener must approve, and the method re-enters with the payload.
     * Only a call past both checks builds and sends the request.
     */
    @Override
    public void createComment(String text, String richText, final List<String> mentionedIds, final String mediaPath, final long mediaLength, final BinderComment commentImpl, final ChatContent contentImpl, TextMessagePayload payload, final Interactor.Callback<BinderComment> callback) {
        // A comment counts as text when there is no media path. This flag chooses the content
        // type, whether the will-send listener applies, and the request name.
        final boolean bText = android.text.TextUtils.isEmpty(mediaPath);
        if (this.customChatContentCallback != null && contentImpl == null) {
            ChatContentImpl customContent = new ChatContentImpl();
            customContent.setType(bText ? ChatContent.ChatContentType.TextMessage : ChatContent.ChatContentType.VoiceMessage);
            try {
                // The copy is the object that receives the returned custom info; the original is
                // what the hook sees. Passing the copy back makes contentImpl non-null, which
                // stops the hook from being asked again.
                final ChatContentImpl content = customContent.copy();
                this.customChatContentCallback.onCreateCustomChatContent(this.page.getBinder(), customContent, jsonString -> {
                    Log.i("Geotagging", "createComment(), customInfo={}", jsonString);
                    content.setOldCustomInfo(jsonString);
                    content.setUpdating(true);
                    PageProfileInteractorImpl.this.createComment(text, richText, mentionedIds, mediaPath, mediaLength, commentImpl, content, payload, callback);
                });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }
        // Voice comments (media path set) bypass the listener. A non-null payload marks a call
        // that was already approved.
        if (bText && this.willSendMessageListener != null && payload == null) {
            final TextMessagePayload textMessagePayload = new TextMessagePayload(text);
            this.willSendMessageListener.onPreAction(textMessagePayload, (isSend, result) -> {
                // A veto (isSend false) drops the comment silently; the callback is never called.
                if (isSend) {
                    PageProfileInteractorImpl.this.createComment(text, richText, mentionedIds, mediaPath, mediaLength, commentImpl, contentImpl, textMessagePayload, callback);
                }
            });
            return;
        }
        JsonRequest req = buildCommentRequest(text, richText, mentionedIds, mediaPath, mediaLength, bText);
        if (commentImpl != null) {
            // When a source comment is given, its id is sent as "original_comment".
            req.addDataItem("original_comment", commentImpl.getId());
        }
        if (this.binderSdk.isSendNotificationOff(this.page.getBinderId())) {
            req.setSilent(true);
        }
        // Custom info is attached only when the content is flagged as updating and carries
        // non-empty info, which is the state the hook pass leaves it in.
        if (contentImpl != null && contentImpl.isUpdating() && !android.text.TextUtils.isEmpty(contentImpl.getOldCustomInfo())) {
            req.addDataItem("custom_info", contentImpl.getOldCustomInfo());
        }
        Log.i(TAG, "createComment(), req={}", req);
        // The reply's "item_id" becomes a new BinderComment that is not placed in commentMap. A
        // success reply without data completes with null.
        this.binderSdk.sendBytesRequest(req, (response, requestId) -> {
            BinderComment comment = null;
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    String commentId = datas.stringValueWithKey("item_id");
                    comment = new BinderComment();
                    comment.setId(commentId);
                    comment.setObjectId(PageProfileInteractorImpl.this.page.getObjectId());
                }
                if (callback != null) {
                    callback.onCompleted(comment);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * With a media path, the file is copied to the temp folder and sent as "path" with "duration".
     * Without one, empty text throws IllegalArgumentException. For example, text "hi" with no
     * media builds CREATE_PAGE_COMMENT, and a voice file with no text builds UPLOAD_PAGE_COMMENT
     * without a text item. Text and rich text are trimmed before sending.
     */
    @NonNull
    private JsonRequest buildCommentRequest(String text, String richText, List<String> mentionedIds, String mediaPath, long mediaLength, boolean bText) {
        JsonRequest req = new JsonRequest(bText ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        if (!TextUtils.isEmpty(mediaPath)) {
            File file = CoreFileUtil.copyFileToDirectory(mediaPath, SdkFactory.getBinderSdk().getResourceTempFolder());
            req.addDataItem("path", file.getAbsolutePath());
            req.addDataItem("duration", Long.valueOf(mediaLength));
        } else if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (!TextUtils.isEmpty(text)) {
            req.addDataItem("text", text.trim());
        }
        if (!TextUtils.isEmpty(richText)) {
            req.addDataItem("rich_text", richText.trim());
        }
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedIds);
        }
        return req;
    }

    /**
     * Passing -1 for both indexes means neither index_x nor index_y is sent. Null content and
     * payload let the hooks run.
     */
    @Override
    public void updateComment(BinderComment comment, String text, String richText, List<String> mentionedIds, Interactor.Callback<Void> callback) {
        updateComment(comment, -1, -1, text, richText, mentionedIds, null, null, callback);
    }

    /**
     * Uses the same custom-info and will-send re-entry scheme as createComment. Unlike
     * createComment, the will-send listener is consulted for every update, not only for text.
     */
    @Override
    public void updateComment(@NonNull BinderComment comment, final int indexX, final int indexY, String text, String richText, List<String> mentionedIds, final ChatContent contentImpl, TextMessagePayload payload, final Interactor.Callback<Void> callback) {
        // Throws for null despite the @NonNull annotation, so callers get an exception rather than
        // a silent return.
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
        if (this.customChatContentCallback != null && contentImpl == null) {
            ChatContentImpl customContent = new ChatContentImpl();
            customContent.setType(ChatContent.ChatContentType.TextMessage);
            // The hook is given the comment's current custom info, with the updating flag already
            // set.
            customContent.setOldCustomInfo(comment.getCustomInfo());
            customContent.setUpdating(true);
            try {
                final ChatContentImpl content = customContent.copy();
                this.customChatContentCallback.onCreateCustomChatContent(this.page.getBinder(), customContent, jsonString -> {
                    Log.i("Geotagging", "updateComment(), customInfo={}", jsonString);
                    content.setOldCustomInfo(jsonString);
                    content.setUpdating(true);
                    PageProfileInteractorImpl.this.updateComment(comment, indexX, indexY, text, richText, mentionedIds, content, payload, callback);
                });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
        } else if (this.willSendMessageListener == null || payload != null) {
            JsonRequest req = new JsonRequest("UPDATE_PAGE_COMMENT");
            req.setRequestId(java.util.UUID.randomUUID().toString());
            req.setItemId(this.page.getId());
            req.setObjectId(this.page.getObjectId());
            // This overrides the page id set two lines above, so the request is addressed to the
            // comment itself.
            req.setItemId(comment.getId());
            if (!TextUtils.isEmpty(text)) {
                req.addDataItem("text", text.trim());
            }
            if (!TextUtils.isEmpty(richText)) {
                req.addDataItem("rich_text", richText.trim());
            }
            if (mentionedIds != null && !mentionedIds.isEmpty()) {
                req.addDataItem("mentioned_user_ids", mentionedIds);
            }
            // Only non-negative indexes are sent. For example, indexX 0 and indexY -1 send index_x
            // 0 and no index_y.
            if (!(indexX == -1 || indexX < 0)) {
                req.addDataItem("index_x", Integer.valueOf(indexX));
            }
            if (!(indexY == -1 || indexY < 0)) {
                req.addDataItem("index_y", Integer.valueOf(indexY));
            }
            // True for any non-null text, including empty text; false only when text is null.
            req.addDataItem("is_modified", Boolean.valueOf(text != null));
            if (contentImpl != null && contentImpl.isUpdating() && !android.text.TextUtils.isEmpty(contentImpl.getOldCustomInfo())) {
                req.addDataItem("custom_info", contentImpl.getOldCustomInfo());
            }
            Log.i(TAG, "updateComment(), req={}", req);
            this.binderSdk.sendBytesRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            final TextMessagePayload textMessagePayload = new TextMessagePayload(text);
            this.willSendMessageListener.onPreAction(textMessagePayload, (isSend, result) -> {
                if (isSend) {
                    PageProfileInteractorImpl.this.updateComment(comment, indexX, indexY, text, richText, mentionedIds, contentImpl, textMessagePayload, callback);
                }
            });
        }
    }

    /**
     * Addressed to the page, with the comment's id carried as "comment_id" data. updateComment, by
     * contrast, addresses the comment directly. A null comment throws.
     */
    @Override
    public void deleteComment(BinderComment comment, Interactor.Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }
        JsonRequest req = new JsonRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("comment_id", comment.getId());
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends the rotate value as given, with no range check, through the same UPDATE_PAGE request
     * that rename uses.
     */
    @Override
    public void rotate(long rotate, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("rotate", Long.valueOf(rotate));
        Log.i(TAG, "rotate(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * An empty path is only logged, without calling the callback. Otherwise the file is copied
     * into the SDK temp folder first, and the copy's path is sent along with the generate_feed
     * flag.
     */
    @Override
    public void updateVector(String filePath, boolean generateFeed, Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }
        File newFile = CoreFileUtil.copyFileToDirectory(filePath, this.binderSdk.getResourceTempFolder());
        JsonRequest req = new JsonRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("file_path", newFile.getAbsolutePath());
        req.addDataItem("generate_feed", Boolean.valueOf(generateFeed));
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Asks the server for the page editor lock. The outcome comes back only as success or error on
     * the callback.
     */
    @Override
    public void requestPageEditor(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Releases the page editor lock. Unlike requestPageEditor, it does not log the request.
     */
    @Override
    public void removePageEditor(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * An empty name is only logged and returns without calling the callback.
     */
    @Override
    public void rename(String name, Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("new_name", name);
        Log.i(TAG, "rename(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Follows the same hook re-entry scheme as updateComment, then builds the request through
     * buildCommentRequest. The reply's "comment_id" becomes a new BinderPositionComment that is
     * not placed in positionCommentMap.
     */
    @Override
    public void createPositionComment(final int x, final int y, String text, String richText, final String mediaPath, final long mediaLength, final List<String> mentionedIds, final ChatContent contentImpl, final TextMessagePayload payload, final Interactor.Callback<BinderPositionComment> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}", Integer.valueOf(x), Integer.valueOf(y), text, mediaPath, Long.valueOf(mediaLength), callback);
        if (this.customChatContentCallback != null && contentImpl == null) {
            ChatContentImpl customContent = new ChatContentImpl();
            customContent.setType(ChatContent.ChatContentType.TextMessage);
            try {
                final ChatContentImpl content = customContent.copy();
                this.customChatContentCallback.onCreateCustomChatContent(this.page.getBinder(), customContent, jsonString -> {
                    Log.i("Geotagging", "createPositionComment(), customInfo={}", jsonString);
                    content.setOldCustomInfo(jsonString);
                    content.setUpdating(true);
                    PageProfileInteractorImpl.this.createPositionComment(x, y, text, richText, mediaPath, mediaLength, mentionedIds, content, payload, callback);
                });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
        } else if (this.willSendMessageListener == null || payload != null) {
            // bText is passed as true, so the request is always CREATE_PAGE_COMMENT. When a media
            // path is set, path and duration are still added.
            JsonRequest req = buildCommentRequest(text, richText, mentionedIds, mediaPath, mediaLength, true);
            // Both coordinates are always sent, negatives included, unlike updateComment, which
            // drops negative indexes.
            req.addDataItem("index_x", Integer.valueOf(x));
            req.addDataItem("index_y", Integer.valueOf(y));
            if (this.binderSdk.isSendNotificationOff(this.page.getBinderId())) {
                req.setSilent(true);
            }
            if (contentImpl != null && contentImpl.isUpdating() && !android.text.TextUtils.isEmpty(contentImpl.getOldCustomInfo())) {
                req.addDataItem("custom_info", contentImpl.getOldCustomInfo());
            }
            Log.i(TAG, "createPositionComment(), req={}", req);
            this.binderSdk.sendBytesRequest(req, (response, requestId) -> {
                BinderPositionComment comment = null;
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String id = data.stringValueWithKey("comment_id");
                        comment = new BinderPositionComment();
                        comment.setId(id);
                        comment.setObjectId(PageProfileInteractorImpl.this.page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            });
        } else {
            final TextMessagePayload textMessagePayload = new TextMessagePayload(text);
            this.willSendMessageListener.onPreAction(textMessagePayload, (isSend, result) -> {
                if (isSend) {
                    PageProfileInteractorImpl.this.createPositionComment(x, y, text, richText, mediaPath, mediaLength, mentionedIds, contentImpl, textMessagePayload, callback);
                }
            });
        }
    }

    /**
     * Unregisters the elements, shared comments/activities and position-comment listeners, then
     * ends the page subscription. Only the custom-content hook is cleared. The page callback, the
     * will-send listener and the caches stay set.
     */
    @Override
    public void cleanup() {
        unsubscribeElements();
        unsubscribeComments();
        unsubscribePositionComments();
        unsubscribe();
        this.customChatContentCallback = null;
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_PAGE with no callback, then unregisters the page listener and clears
     * its id so a later subscribe starts over. With no page, it returns before touching the id.
     */
    private void unsubscribe() {
        if (this.page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }
        JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        Log.i(TAG, "unsubscribe(), req={}", req);
        this.binderSdk.sendRequest(req, null);
        if (!TextUtils.isEmpty(this.pageSubscriptionId)) {
            this.binderSdk.unregisterSubscribeListener(this.pageSubscriptionId);
            this.pageSubscriptionId = null;
        }
    }

    /**
     * Only unregisters the local listener and clears the id; no request is sent to the server.
     * Calling it with no live subscription does nothing.
     */
    private void unsubscribeComments() {
        if (!TextUtils.isEmpty(this.commentsSubscriptionId)) {
            this.binderSdk.unregisterSubscribeListener(this.commentsSubscriptionId);
            this.commentsSubscriptionId = null;
        }
    }

    private void unsubscribePositionComments() {
        if (!TextUtils.isEmpty(this.positionCommentsSubscriptionId)) {
            this.binderSdk.unregisterSubscribeListener(this.positionCommentsSubscriptionId);
            this.positionCommentsSubscriptionId = null;
        }
    }

    private void unsubscribeElements() {
        if (!TextUtils.isEmpty(this.elementsSubscriptionId)) {
            this.binderSdk.unregisterSubscribeListener(this.elementsSubscriptionId);
            this.elementsSubscriptionId = null;
        }
    }

    /**
     * Looks up an existing signee on the page's file, by user id, or by email when the user id is
     * empty. It returns whatever the reference holds when sendRequest returns: the parsed signee
     * if the reply has already been handled, otherwise the initial empty BinderSignee.
     */
    private BinderSignee getSigneeByUser(UserObject userObject) {
        if (this.page == null || this.page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return null;
        } else if (userObject == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return null;
        } else {
            // Starting with an empty signee rather than null gives callers a non-null object whose
            // id stays empty until a reply fills it. That empty id is what createSignee tests.
            final AtomicReference<BinderSignee> reference = new AtomicReference<>(new BinderSignee());
            JsonRequest req = new JsonRequest("GET_SIGNEE");
            req.setRequestId(java.util.UUID.randomUUID().toString());
            req.setItemId(this.page.getFile().getId());
            req.setObjectId(this.page.getObjectId());
            if (TextUtils.isEmpty(userObject.getUserId())) {
                req.addDataItem("email", userObject.getEmail());
            } else {
                req.addDataItem("user_id", userObject.getUserId());
            }
            this.binderSdk.sendRequest(req, (response, requestId) -> {
                BinderSignee signee;
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS && (signee = PageProfileInteractorImpl.this.parseSignee(response)) != null) {
                    reference.set(signee);
                }
            });
            return reference.get();
        }
    }

    /**
     * Same lookup as getSigneeByUser, keyed only by email. An empty email or a missing file
     * returns null.
     */
    private BinderSignee getSigneeByEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            Log.w(TAG, "getSigneeByEmail: <email> cannot be null!");
            return null;
        } else if (this.page == null || this.page.getFile() == null) {
            Log.w(TAG, "getSigneeByEmail: cannot get file object!");
            return null;
        } else {
            final AtomicReference<BinderSignee> reference = new AtomicReference<>(new BinderSignee());
            JsonRequest req = new JsonRequest("GET_SIGNEE");
            req.setRequestId(java.util.UUID.randomUUID().toString());
            req.setItemId(this.page.getFile().getId());
            req.setObjectId(this.page.getObjectId());
            req.addDataItem("email", email);
            this.binderSdk.sendRequest(req, (response, requestId) -> {
                BinderSignee signee;
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS && (signee = PageProfileInteractorImpl.this.parseSignee(response)) != null) {
                    reference.set(signee);
                }
            });
            return reference.get();
        }
    }

    /**
     * Builds a signee from the reply's "signee_id", stamped with the page's object id. It returns
     * null only when the reply carries no data.
     */
    private BinderSignee parseSignee(JsonResponse response) {
        JsonResponseData data = response.getDatas();
        if (data != null) {
            String signeeId = data.stringValueWithKey("signee_id");
            BinderSignee signee = new BinderSignee();
            signee.setId(signeeId);
            signee.setObjectId(this.page.getObjectId());
            return signee;
        }
        Log.w(TAG, "parseSignee: no data!");
        return null;
    }

    /**
     * Reuses an existing signee when the lookup yields one with a non-empty id; otherwise it sends
     * CREATE_SIGNATURE_SIGNEE against the page's file. A null user or a missing file is only
     * logged, and the callback is not called.
     */
    @Override
    public void createSignee(UserObject userObject, final Interactor.Callback<BinderSignee> callback) {
        BinderSignee signee;
        if (userObject == null) {
            Log.w(TAG, "createSignee: no member object!");
        } else if (this.page == null || this.page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
        } else if (!((signee = getSigneeByUser(userObject)) == null || TextUtils.isEmpty(signee.getId()))) {
            // The callback is called here without a null check, unlike the later branches.
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(signee);
        } else {
            JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
            req.setRequestId(java.util.UUID.randomUUID().toString());
            req.setItemId(this.page.getFile().getId());
            req.setObjectId(this.page.getObjectId());
            if (TextUtils.isEmpty(userObject.getUserId())) {
                req.addDataItem("email", userObject.getEmail());
            } else {
                req.addDataItem("user_id", userObject.getUserId());
            }
            Log.i(TAG, "createSignee: req={}", req);
            this.binderSdk.sendRequest(req, (response, requestId) -> {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderSignee createdSignee = PageProfileInteractorImpl.this.parseSignee(response);
                    if (callback != null) {
                        callback.onCompleted(createdSignee);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            });
        }
    }

    /**
     * Email form of createSignee. An empty email reports error 404 to a non-null callback, and an
     * existing signee found by email completes at once.
     */
    @Override
    public void createSignee(String email, final Interactor.Callback<BinderSignee> callback) {
        BinderSignee signee;
        if (TextUtils.isEmpty(email)) {
            Log.w(TAG, "createSignee: email must not be empty!");
            if (callback != null) {
                callback.onError(404, "Email is empty");
                return;
            }
            return;
        }
        if (this.page == null || this.page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
        } else if (!((signee = getSigneeByEmail(email)) == null || TextUtils.isEmpty(signee.getId()))) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(signee);
        } else {
            JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEE");
            req.setRequestId(java.util.UUID.randomUUID().toString());
            req.setItemId(this.page.getFile().getId());
            req.setObjectId(this.page.getObjectId());
            if (!TextUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            Log.i(TAG, "createSignee: req={}", req);
            this.binderSdk.sendRequest(req, (response, requestId) -> {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    BinderSignee createdSignee = PageProfileInteractorImpl.this.parseSignee(response);
                    if (callback != null) {
                        callback.onCompleted(createdSignee);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            });
        }
    }

    /**
     * A null signee returns silently. The request is addressed to the signee and carries the
     * initials text, style and clear flag. A null page reports error 404 with an empty message.
     */
    @Override
    public void updateSigneeInitials(BinderSignee signee, String initialsText, int signatureStyle, boolean isClearSignature, final Interactor.Callback<Void> callback) {
        if (signee == null) {
            return;
        }
        if (this.page == null) {
            Log.w(TAG, "updateSigneeInitials: <mPage> cannot be null!");
            callback.onError(404, "");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_REQUEST_SIGNEE_UPDATE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("initials_text", initialsText);
        req.addDataItem("signature_style", Integer.valueOf(signatureStyle));
        req.addDataItem("is_clear_signature", Boolean.valueOf(isClearSignature));
        Log.i(TAG, "updateSigneeInitials: req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends the local signature file path as resource_path and localId as resource_name, addressed
     * to the signee. The null checks match those of updateSigneeInitials.
     */
    @Override
    public void updateSigneeSignature(BinderSignee signee, String localPath, String localId, String initialsText, int signatureStyle, final Interactor.Callback<Void> callback) {
        if (signee == null) {
            return;
        }
        if (this.page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError(404, "");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("resource_path", localPath);
        req.addDataItem("resource_name", localId);
        req.addDataItem("initials_text", initialsText);
        req.addDataItem("signature_style", Integer.valueOf(signatureStyle));
        Log.i(TAG, "updateSigneeSignature: req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A null signee returns without calling the callback. There is no page check here, so the page
     * must already be set.
     */
    @Override
    public void submitSigneeViewTime(BinderSignee signee, Interactor.Callback<Void> callback) {
        if (signee == null) {
            return;
        }
        JsonRequest req = new JsonRequest("SUBMIT_SIGNEE_VIEW_TIME");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(signee.getId());
        req.setObjectId(this.page.getObjectId());
        Log.i(TAG, "submitSigneeViewTime: req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends the editor type as an integer under the page; it is not validated here.
     */
    @Override
    public void updateEditorType(int editorType, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE_EDITOR_TYPE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setItemId(this.page.getId());
        req.setObjectId(this.page.getObjectId());
        req.addDataItem("editor_type", Integer.valueOf(editorType));
        Log.i(TAG, "updateEditorType: req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Uses the page passed in rather than the stored one. Key and value are added only when the
     * key is non-empty; with an empty key the request is still sent, with no tag data.
     */
    @Override
    public void updatePageTag(BinderPage file, String key, String value, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_PAGE_TAG");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setObjectId(file.getObjectId());
        req.setItemId(file.getId());
        if (!android.text.TextUtils.isEmpty(key)) {
            req.addDataItem("key", key);
            req.addDataItem("value", value);
        }
        Log.d(TAG, "updatePageTag(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Stores the flag as the tag "auto_save_note": true becomes "1" and false becomes "0".
     */
    @Override
    public void updateNoteAutoSaveSettings(BinderPage file, boolean autoSave, Interactor.Callback<Void> callback) {
        updatePageTag(file, "auto_save_note", autoSave ? "1" : "0", callback);
    }

    /**
     * Submits a draft value for a signature element, addressed by the element's own object id and
     * id, so the stored page is not used. The tag is sent as svg_tag only when non-empty.
     */
    @Override
    public void updateDraftValue(BinderSignatureElement element, String value, String tag, final Interactor.Callback<Void> callback) {
        // value must be non-null because equals is called on it. When it matches the current
        // draft, a non-null callback completes with null and no request is sent.
        if (value.equals(element.getDraftValue())) {
            if (callback != null) {
                callback.onCompleted(null);
                return;
            }
            return;
        }
        JsonRequest req = new JsonRequest("SUBMIT_SIGNATURE_ELEMENT_DRAFT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setObjectId(element.getObjectId());
        req.setItemId(element.getId());
        req.addDataItem("draft_value", value);
        if (!TextUtils.isEmpty(tag)) {
            req.addDataItem("svg_tag", tag);
        }
        Log.d(TAG, "updateDraftValue(), req={}", req);
        this.binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }
}
