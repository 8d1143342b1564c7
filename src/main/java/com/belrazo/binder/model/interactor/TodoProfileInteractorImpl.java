/*
 * Drives one to-do item through the binder SDK. It turns edits such as name, note, due settings,
 * reminder, assignment, completion, flag, references and comments into JSON requests, and it turns
 * list and push responses into lightweight entity objects. init stores the to-do and the profile
 * callback and opens a long-lived subscription for to-do events. subscribeComments,
 * subscribeActivities and subscribeReferences each register their own listener under a random id:
 * the first list goes to the caller's callback, and later pushes are sorted into created, updated
 * and deleted lists for the profile callback. Three id-keyed maps keep entity instances stable
 * across those messages. Nearly every method dereferences binderTodo, so init must have received a
 * non-null to-do first; cleanup unregisters the listeners and drops the chat hooks.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.DueConfig;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.model.vo.FlowStepTemplate;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one to-do at a time, because every request reads the single binderTodo field
 * instead of taking the to-do as an argument.
 */
public class TodoProfileInteractorImpl implements TodoProfileInteractor {

    /**
     * The SDK handle is fetched once when the instance is built. Every request, long request and
     * listener registration below goes through it, except setAssignee, which asks SdkFactory
     * again.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Set only by init. Its objectId (the binder id) and id (the item id) are copied into almost
     * every request, so calling any request method before init, or after init with null, throws a
     * NullPointerException.
     */
    private BinderTodo binderTodo;
    /**
     * Cache keyed by server comment id. An entry is created the first time an id appears in a list
     * or an ADD push and reused after that, so the object a caller received from the initial list
     * is the same instance later reported as updated or deleted. Only a DELETE push removes an
     * entry.
     */
    private Map<String, BinderComment> comments = new HashMap<>();
    /**
     * Cache for reference entities, keyed and maintained exactly like comments. Entries are added
     * even when the initial-list filter keeps them out of the returned list.
     */
    private Map<String, BinderReference> references = new HashMap<>();
    /**
     * Cache for activity feed entities, keyed by server id and kept in step with the activities
     * list and its pushes.
     */
    private Map<String, BinderFeed> activities = new HashMap<>();
    /**
     * Each of these three ids is both the request id of its RETRIEVE_LIST long request and the key
     * of its registered listener. Null means no listener is registered for that property.
     */
    private String commentsSubscribeId;
    private String activitiesSubscribeId;
    private String referencesSubscribeId;
    /**
     * Key of the to-do event listener and request id of the subscribe request. It is created
     * lazily by subscribe and cleared by unsubscribe, and its non-empty state is what makes
     * unsubscribe do anything.
     */
    private String subscribeId;
    /**
     * Receives to-do events and comment, activity and attachment push changes. It may be null:
     * every use is null-checked, and init only subscribes when it is present.
     */
    private OnTodoProfileCallback profileCallback;
    /**
     * When set, createComment and updateComment first ask it for custom info and then re-enter
     * themselves with a ChatContent that carries that info.
     */
    private OnCustomChatContentCallback customChatContentCallback;
    /**
     * Gate for text comments. When set, a create or update without a payload is held until this
     * listener allows it, and it is dropped if the listener refuses.
     */
    private CorePreActionListener<TextMessagePayload> willSendMessageListener;

    /**
     * Builds a fresh wrapper around the to-do's binder id on each call. It is used only as the
     * context handed to the custom chat content callback.
     */
    private BinderObject getBinderObject() {
        return new BinderObject(binderTodo.getObjectId());
    }

    private void copyTodoTo(@NonNull String binderId, @Nullable String assigneeUserId,
            @Nullable String assigneeTeamId, boolean withExtraData,
            @Nullable Interactor.Callback<BinderTodo> callback) {
        Log.d("TodoProfileInteractor", "copyTodoTo: binderId={}, withExtraData={}", binderId, withExtraData);
        final JsonRequest req = new JsonRequest("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderTodo.getObjectId());

        req.addDataItem("todo_id", binderTodo.getId());
        req.addDataItem("to_board_id", binderId);
        // Due and reminder times are forwarded only when withExtraData is true and the value is
        // nonzero, so 0 counts as unset. A to-do with a due date but no reminder sends only
        // due_time plus the suppress-activity option.
        if (withExtraData) {
            if (binderTodo.getDueDate() != 0)
                req.addDataItem("due_time", binderTodo.getDueDate());
            if (binderTodo.getReminderTime() != 0)
                req.addDataItem("reminder_time",
                        binderTodo.getReminderTime());
            //suppress user activity
            req.addOptionItem("supress_user_activity", Boolean.TRUE);
        }
        // An assignee user and an assignee team can both be sent in the same request. Each is
        // added independently when it is non-empty.
        if (!TextUtils.isEmpty(assigneeUserId)) {
            req.addDataItem("assignee_user_id", assigneeUserId);
        }
        if (!TextUtils.isEmpty(assigneeTeamId)) {
            req.addDataItem("assignee_team_id", assigneeTeamId);
        }

        Log.d("TodoProfileInteractor", "copyTodoTo(), req={}", req);
        // The callback is optional. Without one, the reply is read only for its code and both
        // outcomes are ignored.
        binderSdk.sendRequest(req, (resp, reqID) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData dataItem = resp.getDatas();
                if (callback != null) {
                    String id = dataItem.stringValueWithKey("todo_id");
                    if (!TextUtils.isEmpty(id)) {
                        BinderTodo newTodo = new BinderTodo();
                        // The stub takes the target binder id, not the source to-do's objectId,
                        // because the copy lives in the binder it was copied to.
                        newTodo.setObjectId(binderId);
                        newTodo.setId(id);
                        callback.onCompleted(newTodo);
                    } else {
                        // A successful reply without an id still completes, but with null. Callers
                        // must null-check before using the result.
                        callback.onCompleted(null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    private void handleCommentsResponse(@Nullable JsonResponse response,
            @Nullable Interactor.Callback<List<BinderComment>> callback) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleCommentsResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderComment> list = new ArrayList<>();
            final JsonResponseData dataItem = response.getDatas();
            if (dataItem != null) {
                List<JsonResponseData> dataList =
                        dataItem.datasWithKey("todo_comments");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String itemId = data.stringValueWithKey("id");
                        // Reusing the cached instance keeps identity stable. If the server repeats
                        // an id, for example [a, a], the list holds the same object twice and the
                        // map holds one entry.
                        BinderComment comment = comments.get(itemId);
                        if (comment == null) {
                            comment = new BinderComment();
                            comment.setId(itemId);
                            // New entities carry the to-do's binder id as their objectId, the same
                            // value every request in this class uses.
                            comment.setObjectId(binderTodo.getObjectId());
                            comments.put(itemId, comment);
                        }
                        list.add(comment);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(list);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies a comments push from the subscription's onResponse hook. Failure responses are
     * ignored without notifying anyone. Entries whose operation is not ADD, UPDATE or DELETE are
     * skipped.
     */
    private void handleCommentsUpdate(@Nullable JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleCommentsUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            // These lists stay null until the first matching entry, so a push with no relevant
            // changes allocates nothing and triggers no callbacks.
            List<BinderComment> createdList = null;
            List<BinderComment> updatedList = null;
            List<BinderComment> deletedList = null;
            final JsonResponseData dataItem = response.getDatas();
            if (dataItem != null) {
                List<JsonResponseData> dataList =
                        dataItem.datasWithKey("todo_comments");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String itemId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        // ADD reuses a cached comment if one exists, so an ADD for an id already
                        // delivered by the initial list reports the existing object instead of
                        // creating a duplicate.
                        if ("ADD".equals(operation)) {
                            BinderComment comment = comments.get(itemId);
                            if (comment == null) {
                                comment = new BinderComment();
                                comment.setId(itemId);
                                comment.setObjectId(binderTodo.getObjectId());
                                comments.put(itemId, comment);
                            }
                            if (createdList == null) {
                                createdList = new ArrayList<>();
                            }
                            createdList.add(comment);
                        } else if ("UPDATE".equals(operation)) {
                            BinderComment comment = comments.get(itemId);
                            if (comment != null) {
                                if (updatedList == null) {
                                    updatedList = new ArrayList<>();
                                }
                                updatedList.add(comment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry and reports the removed object. If the id
                            // was not cached, nothing is reported.
                            BinderComment comment = comments.remove(itemId);
                            if (comment != null) {
                                if (deletedList == null) {
                                    deletedList = new ArrayList<>();
                                }
                                deletedList.add(comment);
                            }
                        }
                    }
                }
            }

            // Each kind fires at most once per push, always in the order created, updated,
            // deleted. For example, ADD x, UPDATE y (cached), DELETE z (uncached) gives
            // onCommentsCreated([x]) and onCommentsUpdated([y]), and z is ignored. ADD then DELETE
            // of the same id in one push fires both created and deleted for that object.
            if (profileCallback != null) {
                if (createdList != null && !createdList.isEmpty()) {
                    profileCallback.onCommentsCreated(createdList);
                }

                if (updatedList != null && !updatedList.isEmpty()) {
                    profileCallback.onCommentsUpdated(updatedList);
                }

                if (deletedList != null && !deletedList.isEmpty()) {
                    profileCallback.onCommentsDeleted(deletedList);
                }
            }
        }
    }

    private void handleActivitiesResponse(@Nullable JsonResponse response,
            @Nullable Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleActivitiesResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderFeed> list = new ArrayList<>();
            final JsonResponseData dataItem = response.getDatas();
            if (dataItem != null) {
                List<JsonResponseData> dataList =
                        dataItem.datasWithKey("todo_activities");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String itemId = data.stringValueWithKey("id");
                        // The lookup-then-create pattern means activities delivered again after a
                        // resubscribe keep their earlier instances.
                        BinderFeed activity = activities.get(itemId);
                        if (activity == null) {
                            activity = new BinderFeed();
                            activity.setId(itemId);
                            activity.setObjectId(binderTodo.getObjectId());
                            activities.put(itemId, activity);
                        }
                        list.add(activity);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(list);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies an activities push with the same ADD, UPDATE and DELETE rules as comments. Here the
     * three lists are allocated up front, so only the isEmpty checks decide which profile
     * callbacks fire.
     */
    private void handleActivitiesUpdate(@Nullable JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleActivitiesUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderFeed> createdList = new ArrayList<>();
            List<BinderFeed> updatedList = new ArrayList<>();
            List<BinderFeed> deletedList = new ArrayList<>();
            final JsonResponseData dataItem = response.getDatas();
            if (dataItem != null) {
                List<JsonResponseData> dataList =
                        dataItem.datasWithKey("todo_activities");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String itemId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed activity = activities.get(itemId);
                            if (activity == null) {
                                activity = new BinderFeed();
                                activity.setId(itemId);
                                activity.setObjectId(binderTodo.getObjectId());
                                activities.put(itemId, activity);
                            }
                            createdList.add(activity);
                        } else if ("UPDATE".equals(operation)) {
                            // As with comments, an UPDATE for an activity not in the cache is
                            // dropped.
                            BinderFeed activity = activities.get(itemId);
                            if (activity != null) {
                                updatedList.add(activity);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed activity = activities.remove(itemId);
                            if (activity != null) {
                                deletedList.add(activity);
                            }
                        }
                    }
                }
            }

            // Profile callbacks fire in the order created, updated, deleted, and at most once each
            // per push.
            if (profileCallback != null) {
                if (!createdList.isEmpty()) {
                    profileCallback.onActivitiesCreated(createdList);
                }

                if (!updatedList.isEmpty()) {
                    profileCallback.onActivitiesUpdated(updatedList);
                }

                if (!deletedList.isEmpty()) {
                    profileCallback.onActivitiesDeleted(deletedList);
                }
            }
        }
    }

    /**
     * Handles the first references list. Every id is cached, but only references whose getFiles is
     * non-null and non-empty are returned to the caller. A success without data completes with an
     * empty list, and a null response never reaches the callback.
     */
    private void handleReferencesResponse(@Nullable JsonResponse response,
            @Nullable Interactor.Callback<List<BinderReference>> callback) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleReferencesResponse(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderReference> list = new ArrayList<>();
            final JsonResponseData dataItem = response.getDatas();
            if (dataItem != null) {
                List<JsonResponseData> dataList =
                        dataItem.datasWithKey("todo_references");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String itemId = data.stringValueWithKey("id");
                        BinderReference reference = references.get(itemId);
                        if (reference == null) {
                            reference = new BinderReference();
                            reference.setId(itemId);
                            reference.setObjectId(binderTodo.getObjectId());
                            references.put(itemId, reference);
                        }
                        //only return reference holding at least one file object.
                        List<EntityBase> files = reference.getFiles();
                        // The filter applies only to what is returned. A reference left out here
                        // is still in the cache, so a later UPDATE or DELETE push for it is
                        // reported.
                        if (files != null && !files.isEmpty())
                            list.add(reference);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(list);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies a references push and reports the changes as attachment events. Unlike the initial
     * list, no file filter is applied, so a created list can contain references that have no
     * files.
     */
    private void handleReferencesUpdate(@Nullable JsonResponse response) {
        if (response == null) {
            Log.w("TodoProfileInteractor", "handleReferencesUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderReference> createdList = new ArrayList<>();
            List<BinderReference> updatedList = new ArrayList<>();
            List<BinderReference> deletedList = new ArrayList<>();
            final JsonResponseData dataItem = response.getDatas();
            if (dataItem != null) {
                List<JsonResponseData> dataList =
                        dataItem.datasWithKey("todo_references");
                if (dataList != null) {
                    for (JsonResponseData data : dataList) {
                        String itemId = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderReference reference = references.get(itemId);
                            if (reference == null) {
                                reference = new BinderReference();
                                reference.setId(itemId);
                                reference.setObjectId(binderTodo.getObjectId());
                                references.put(itemId, reference);
                            }
                            createdList.add(reference);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an uncached reference id is ignored, just as for
                            // comments and activities.
                            BinderReference reference = references.get(itemId);
                            if (reference != null) {
                                updatedList.add(reference);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderReference reference = references.remove(itemId);
                            if (reference != null) {
                                deletedList.add(reference);
                            }
                        }
                    }
                }
            }

            // Attachment callbacks fire in the order created, updated, deleted, once each at most,
            // and only when the matching list is non-empty.
            if (profileCallback != null) {
                if (!createdList.isEmpty()) {
                    profileCallback.onAttachmentsCreated(createdList);
                }

                if (!updatedList.isEmpty()) {
                    profileCallback.onAttachmentsUpdated(updatedList);
                }

                if (!deletedList.isEmpty()) {
                    profileCallback.onAttachmentsDeleted(deletedList);
                }
            }
        }
    }

    /**
     * Opens the to-do event subscription. The listener is registered only the first time: a second
     * call while subscribeId is set sends another SUBSCRIBE_BOARD_TODO under the same id and
     * reuses the existing listener. Its onExecute hook does nothing, unlike the list
     * subscriptions, so only onResponse messages reach handleTodoUpdate.
     */
    private void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_TODO");
        if (TextUtils.isEmpty(subscribeId)) {
            subscribeId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse resp, String reqID) {

                }

                @Override
                public void onResponse(JsonResponse resp, String reqID) {
                    handleTodoUpdate(resp);
                }
            });
        }

        // The request id is set to the listener key. The three list subscriptions use the same
        // pairing of request id and listener key.
        req.setRequestId(subscribeId);
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.setSubscribe(true);

        Log.d("TodoProfileInteractor", "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Does nothing unless a subscription id exists. It sends UNSUBSCRIBE_BOARD_TODO under a fresh
     * request id without a response listener, then unregisters the local listener and clears the
     * id, so a later subscribe registers a new one.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_TODO");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(binderTodo.getId());
            req.setObjectId(binderTodo.getObjectId());
            Log.d("TodoProfileInteractor", "unsubscribe(), req={}", req);
            binderSdk.sendRequest(req, null);

            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Maps each entry in the event list to a profile callback. One push can carry several events,
     * and each matching one fires in order. Unknown names, failure responses and missing data are
     * ignored.
     */
    private void handleTodoUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w("TodoProfileInteractor", "handleTodoUpdate(), no response content!");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            final JsonResponseData dataItem = resp.getDatas();
            if (dataItem == null) {
                return;
            }

            List<JsonResponseData> dataList = dataItem
                    .datasWithKey("event");
            if (dataList != null) {
                for (JsonResponseData data : dataList) {
                    String name = data.stringValueWithKey("name");
                    if ("TODO_UPDATED".equals(name)) {
                        if (profileCallback != null) {
                            profileCallback.onTodoUpdated();
                        }
                    } else if ("TODO_DELETED".equals(name)) {
                        if (profileCallback != null) {
                            profileCallback.onTodoDeleted();
                        }
                    } else if ("TODO_REMINDER_UPDATED".equals(name)) {
                        if (profileCallback != null) {
                            profileCallback.onTodoReminderUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * These three helpers only unregister the local listener and clear the id. Unlike unsubscribe,
     * they send no request to the server.
     */
    private void unsubscribeComments() {
        if (!TextUtils.isEmpty(commentsSubscribeId)) {
            binderSdk.unregisterSubscribeListener(commentsSubscribeId);
            commentsSubscribeId = null;
        }
    }

    private void unsubscribeActivities() {
        if (!TextUtils.isEmpty(activitiesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(activitiesSubscribeId);
            activitiesSubscribeId = null;
        }
    }

    private void unsubscribeReferences() {
        if (!TextUtils.isEmpty(referencesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    /**
     * Both fields are stored even when null, but the event subscription opens only when the to-do
     * and the callback are both present. Calling init again with both values reuses any existing
     * subscribeId and its listener.
     */
    @Override
    public void init(BinderTodo binderTodo, OnTodoProfileCallback callback) {
        this.binderTodo = binderTodo;
        this.profileCallback = callback;
        if (binderTodo != null && callback != null) {
            subscribe();
        }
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
     * A null binder makes this a no-op, and the callback is never called. Otherwise the to-do is
     * copied with no assignee and without due date, reminder or the suppress option.
     */
    @Override
    public void copyTodo(UserBinder binder, Interactor.Callback<BinderTodo> callback) {
        if (binder != null) {
            copyTodoTo(binder.getBinderId(), "", "", false, callback);
        }
    }

    @Override
    public void copyTodo(@NonNull BinderObject binderObject, Interactor.Callback<BinderTodo> callback) {
        copyTodoTo(binderObject.getObjectId(), "", "", false, callback);
    }

    /**
     * Full form of the copy. Empty assignee ids are omitted from the request, and withExtraData
     * controls whether due and reminder times are carried over.
     */
    @Override
    public void copyTodo(@NonNull BinderObject binderObject, String assigneeUserId, String assigneeTeamId, boolean withExtraData, Interactor.Callback<BinderTodo> callback) {
        copyTodoTo(binderObject.getObjectId(), assigneeUserId, assigneeTeamId, withExtraData, callback);
    }

    @Override
    public void deleteTodo(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderTodo.getObjectId());

        req.addDataItem("todo_id", binderTodo.getId());

        Log.d("TodoProfileInteractor", "deleteTodo(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Drops any earlier comments listener first, so this instance keeps at most one. The new
     * listener is registered before the long request is sent. The first list goes to this call's
     * callback, and later pushes go to profileCallback through handleCommentsUpdate.
     */
    @Override
    public void subscribeComments(Interactor.Callback<List<BinderComment>> callback) {
        unsubscribeComments();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        commentsSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(commentsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String reqID) {
                handleCommentsResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                handleCommentsUpdate(resp);
            }
        });

        req.setRequestId(commentsSubscribeId);
        req.setObjectId(binderTodo.getObjectId());
        req.setItemId(binderTodo.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "todo_comments");

        Log.d("TodoProfileInteractor", "subscribeComments(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Same pattern as subscribeComments, applied to the activity feed. A new random id replaces
     * any earlier activities subscription.
     */
    @Override
    public void subscribeActivities(Interactor.Callback<List<BinderFeed>> callback) {
        unsubscribeActivities();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        activitiesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(activitiesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String reqID) {
                handleActivitiesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                handleActivitiesUpdate(resp);
            }
        });

        req.setRequestId(activitiesSubscribeId);
        req.setObjectId(binderTodo.getObjectId());
        req.setItemId(binderTodo.getId());
        req.setSubscribe(true);
        req.addDataItem("property",
                "todo_activities");

        Log.d("TodoProfileInteractor", "subscribeActivities(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Same pattern for references. The callback gets only the references that hold files, while
     * pushes report all changes as attachment events.
     */
    @Override
    public void subscribeReferences(Interactor.Callback<List<BinderReference>> callback) {
        unsubscribeReferences();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        referencesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(referencesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String reqID) {
                handleReferencesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                handleReferencesUpdate(resp);
            }
        });

        req.setRequestId(referencesSubscribeId);
        req.setObjectId(binderTodo.getObjectId());
        req.setItemId(binderTodo.getId());
        req.setSubscribe(true);
        req.addDataItem("property",
                "todo_references");

        Log.d("TodoProfileInteractor", "subscribeReferences(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    /**
     * Defaults suppressFeed to false.
     */
    @Override
    public void createReferences(List<EntityBase> objects, Interactor.Callback<Void> callback) {
        createReferences(objects, false, callback);
    }

    /**
     * Null or empty input logs and returns without calling the callback. Items are split by
     * runtime class, and anything that is neither a BinderFile nor a BinderPage is skipped,
     * including null elements, because isInstance(null) is false. If every item is skipped, the
     * request is still sent without files or pages.
     */
    @Override
    public void createReferences(List<EntityBase> objects, boolean suppressFeed, Interactor.Callback<Void> callback) {
        if (objects == null || objects.isEmpty()) {
            Log.w("TodoProfileInteractor", "createReferences(), no pages or files!");
            return;
        }

        List<String> pages = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (EntityBase obj : objects) {
            if (BinderFile.class.isInstance(obj)) {
                files.add(obj.getId());
            } else if (BinderPage.class.isInstance(obj)) {
                pages.add(obj.getId());
            }
        }

        JsonRequest req = new JsonRequest("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        // The files and pages keys are added only when non-empty, so a list of pages alone sends
        // only pages.
        if (!files.isEmpty()) {
            req.addDataItem("files", files);
        }
        if (!pages.isEmpty()) {
            req.addDataItem("pages", pages);
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d("TodoProfileInteractor", "createReferences: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void deleteReference(BinderReference reference, Interactor.Callback<Void> callback) {
        deleteReference(reference, false, callback);
    }

    @Override
    public void deleteReference(BinderReference reference, boolean suppressFeed, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());

        String[] referenceIDs = new String[1];
        referenceIDs[0] = reference.getId();
        req.addDataItem("todo_references", referenceIDs);
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d("TodoProfileInteractor", "deleteReference(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }
    
    @Override
    public void updateName(String name, Interactor.Callback<Void> callback) {
        updateName(name, false, callback);
    }

    /**
     * An empty or null name throws IllegalArgumentException before anything is sent. onCompleted
     * fires as soon as the SDK reports the request as pending, before the server answers. A later
     * failure still calls onError, so one call can see both onCompleted and then onError.
     */
    @Override
    public void updateName(String name, boolean suppressFeed, Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("name", name);
        req.addOptionItem("supress_feed", suppressFeed);
        boolean isPending = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(),
                                resp.getErrorDescription());
                    }
                }
            }
        }).isRequestPending();

        // If the SDK does not report the request as pending, no completion is sent from here. The
        // caller then hears back only through onError if a failed response arrives.
        if (isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * completeOnSending decides when onCompleted fires. When true, it fires right after a pending
     * send and the success reply is ignored. When false, it fires only on the success reply. In
     * both cases a failure reply calls onError. A null note is forwarded unchanged.
     */
    @Override
    public void updateNote(String note, boolean suppressFeed, boolean completeOnSending, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("note", note);
        req.addOptionItem("supress_feed", suppressFeed);
        boolean isPending = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(),
                                resp.getErrorDescription());
                    }
                } else {
                    if (!completeOnSending) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                }
            }
        }).isRequestPending();

        if (completeOnSending && isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Sends both editor types as given, with no -1 filtering here, unlike the longer update
     * overload.
     */
    @Override
    public void updateEditorType(int editableEditorType,
                                 int completableEditorType, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("editable_editor_type",
                editableEditorType);
        req.addDataItem("completable_editor_type",
                completableEditorType);
        Log.d("TodoProfileInteractor", "updateEditorType: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Passes -1 for both editor types, which the full overload reads as leave unchanged.
     */
    @Override
    public void update(String name, List<String> mentionedUserIds, String note, long dueDate, Interactor.Callback<Void> callback) {
        update(name, mentionedUserIds, note, dueDate, -1, -1, callback);
    }

    /**
     * Null strings and -1 numbers mean leave the field unchanged. Only fields that are present go
     * into the request. With nothing to change, it logs and returns without calling the callback
     * at all. Completion is reported when the request is pending, as in updateName.
     */
    @Override
    public void update(String name, List<String> mentionedUserIds, String note, long dueDate,
                       int editableEditorType, int completableEditorType, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        boolean hasUpdate = false;
        if (name != null) {
            req.addDataItem("name", name);
            hasUpdate = true;
            // Mentioned users are sent only together with a name. For example, update(null, ids,
            // "note", -1, -1, -1, cb) sends only the note, and the ids are dropped.
            if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                req.addDataItem("mentioned_user_ids", mentionedUserIds);
            }
        }
        if (note != null) {
            req.addDataItem("note", note);
            hasUpdate = true;
        }
        // -1 is the sentinel for no due-date change, so 0 is still sent as a real due_time.
        if (dueDate != -1) {
            req.addDataItem("due_time", dueDate);
            hasUpdate = true;
        }
        if (editableEditorType != -1) {
            req.addDataItem("editable_editor_type",
                    editableEditorType);
            hasUpdate = true;
        }

        if (completableEditorType != -1) {
            req.addDataItem("completable_editor_type",
                    completableEditorType);
            hasUpdate = true;
        }

        if (hasUpdate) {
            Log.d("TodoProfileInteractor", "update: req={}", req);
            boolean isPending = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqID) {
                    if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(),
                                    resp.getErrorDescription());
                        }
                    }
                }
            }).isRequestPending();

            if (isPending) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        } else {
            Log.w("TodoProfileInteractor", "update: no change!");
        }
    }

    /**
     * Name and note are always added, even when null. Unlike the sentinel overload, this form
     * always sends a request and always carries the suppressFeed option.
     */
    @Override
    public void update(String name, String note, boolean suppressFeed, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("name", name);
        req.addDataItem("note", note);
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d("TodoProfileInteractor", "update: req={}", req);
        boolean isPending = binderSdk.sendRequest(req, (resp, reqID) -> {
            if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            }
        }).isRequestPending();

        if (isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Wraps the single due date in a DueConfig with 0 as its second argument and passes null for
     * excludeWeekends. Everything else is forwarded unchanged.
     */
    @Override
    public void updateFlowStep(String name, String note, long dueDate, Boolean scheduleWithParallel,
                               String assigneeUserId, String assigneeTeamId, int editableEditorType,
                               int completableEditorType, FlowStepTemplate stepTemplate,
                               boolean suppressFeed, @Nullable Interactor.Callback<Void> callback) {
        DueConfig dueConfig = new DueConfig(dueDate, 0);
        updateFlowStep(name, note, dueConfig, null, scheduleWithParallel, assigneeUserId,
                assigneeTeamId, editableEditorType, completableEditorType, stepTemplate,
                suppressFeed, callback);
    }

    @Override
    public void updateFlowStep(String name, String note, @Nullable DueConfig dueConfig,
                               @Nullable Boolean excludeWeekends, Boolean scheduleWithParallel,
                               String assigneeUserId, String assigneeTeamId, int editableEditorType,
                               int completableEditorType, FlowStepTemplate stepTemplate,
                               boolean suppressFeed, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        WorkflowStep step = binderTodo.getWorkflowStep();
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflowId());
        req.addDataItem("step_id", step.getId());
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        req.addDataItem("description", note);
        if (suppressFeed) {
            req.addOptionItem("supress_feed", Boolean.TRUE);
        } else {
            // A null scheduleWithParallel is sent as false.
            req.addDataItem("is_parallel_with_prev_step",
                    scheduleWithParallel != null && scheduleWithParallel);

            JSONObject todo = new JSONObject();
            try {
                if (!TextUtils.isEmpty(name)) {
                    todo.put("name", name);
                }
                if (note != null) {
                    todo.put("note", note);
                }
                if (dueConfig != null) {
                    todo.put("due_date", dueConfig.getDueDate());
                    todo.put("due_in_timeframe", dueConfig.getDueInTimeframe());
                }
                if (excludeWeekends != null) {
                    todo.put("exclude_weekends", excludeWeekends);
                }
                todo.put("editable_editor_type", editableEditorType);
                todo.put("completable_editor_type", completableEditorType);
                if (!TextUtils.isEmpty(assigneeUserId)) {
                    todo.put("assignee_user_id", assigneeUserId);
                }
                if (!TextUtils.isEmpty(assigneeTeamId)) {
                    todo.put("assignee_team_id", assigneeTeamId);
                }
                // Without a template carrying a new binder id, the step's own temporary binder and
                // view token are sent along with the current to-do's sequence. With one, the
                // template's binder, token and new to-do sequence are used, and a missing new
                // to-do only logs and leaves out the sequence.
                if (stepTemplate == null || TextUtils.isEmpty(stepTemplate.getNewBinderId())) {
                    req.addDataItem("tmp_board_id", step.getTempBinderId());
                    req.addDataItem("tmp_board_view_token",
                            step.getTempBinderViewToken());
                    todo.put("sequence", binderTodo.getSequence());
                } else {
                    req.addDataItem("tmp_board_id",
                            stepTemplate.getNewBinderId());
                    req.addDataItem("tmp_board_view_token",
                            stepTemplate.getNewViewToken());
                    AbsTodo absTodo = stepTemplate.getNewTodo();
                    if (absTodo != null) {
                        todo.put("sequence", absTodo.getSequence());
                    } else {
                        Log.w("TodoProfileInteractor", "updateFlowStep: invalid to-do obj!");
                    }
                }
            } catch (JSONException e) {
                Log.w("TodoProfileInteractor", "", e);
            }
            if (todo.length() > 0) {
                req.addDataItem("todo", todo.toString());
            }
        }
        Log.d("TodoProfileInteractor", "updateFlowStep: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Defaults suppressFeed to false and completeOnSending to true, so the callback completes once
     * the request is pending.
     */
    @Override
    public void setDueDate(long timeStamp, Interactor.Callback<Void> callback) {
        setDueDate(timeStamp, false, true, callback);
    }

    /**
     * Sets due_time directly from the timestamp. No value is filtered, so 0 is sent as given. The
     * completeOnSending rule is the same as in updateNote.
     */
    @Override
    public void setDueDate(long timeStamp, boolean suppressFeed, boolean completeOnSending, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("due_time", timeStamp);
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d("TodoProfileInteractor", "setDueDate(), req={}", req);
        boolean isPending = binderSdk.sendRequest(req, (resp, reqID) -> {
            if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            } else {
                if (!completeOnSending) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            }
        }).isRequestPending();

        if (completeOnSending && isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Only the timeframe from DueConfig is sent, never its due date. With a null dueConfig and a
     * null excludeWeekends, a request still goes out carrying just the suppress option. Completion
     * follows completeOnSending.
     */
    @Override
    public void updateDueConfig(@Nullable DueConfig dueConfig, @Nullable Boolean excludeWeekends,
                                boolean suppressFeed, boolean completeOnSending, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        if (dueConfig != null) {
            Log.d("TodoProfileInteractor", "updateDueConfig: due config changed");
            req.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
        }
        if (excludeWeekends != null) {
            Log.d("TodoProfileInteractor", "updateDueConfig: exclude weekends option changed");
            req.addDataItem("exclude_weekends", excludeWeekends);
        }
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d("TodoProfileInteractor", "updateDueConfig(), req={}", req);
        boolean isPending = binderSdk.sendRequest(req, (resp, reqID) -> {
            if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            } else {
                if (!completeOnSending) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            }
        }).isRequestPending();

        if (completeOnSending && isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    @Override
    public void setReminderMe(long timeStamp, boolean completeOnSending, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("reminder_time", timeStamp);
        Log.d("TodoProfileInteractor", "setReminderMe(), req={}", req);
        boolean isPending = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(),
                                resp.getErrorDescription());
                    }
                } else {
                    if (!completeOnSending) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                }
            }
        }).isRequestPending();

        if (completeOnSending && isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * With a null userObject, no assignee fields are sent; only is_reassign and the suppress
     * option go out. The BinderMember team check comes first: a team binder member sends
     * assignee_team_id, a TeamMember sends team_id, and other users send only the user and item
     * ids.
     */
    @Override
    public void assignTo(UserObject userObject, boolean suppressFeed, boolean isReassign, boolean completeOnSending, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        if (userObject != null) {
            req.addDataItem("assignee_user_id", userObject.getUserId());
            req.addDataItem("assignee_item_id", userObject.getId());
            if (userObject instanceof BinderMember && ((BinderMember) userObject).isTeam()) {
                req.addDataItem("assignee_team_id", userObject.getTeamId());
            } else if (userObject instanceof TeamMember) {
                req.addDataItem("team_id", userObject.getTeamId());
            }
        }
        req.addDataItem("is_reassign", isReassign);
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d("TodoProfileInteractor", "assignTo: req={}", req);
        boolean isPending = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(),
                                resp.getErrorDescription());
                    }
                } else {
                    if (!completeOnSending) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                }
            }
        }).isRequestPending();

        if (completeOnSending && isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Up to two preparation rounds re-enter this method before the request is built. With a custom
     * content callback and no content, it first obtains custom info and calls itself again with
     * content filled in. Then, for text with a send listener and no payload, it waits for approval
     * and calls itself with the payload. Each round returns immediately, so the callback runs only
     * in the final round. A refusal or a thrown exception means the callback is never called.
     */
    @Override
    public void createComment(String text, String htmlText, List<String> mentionedUserIds, String audioPath, long duration, ChatContent content, TextMessagePayload payload, Interactor.Callback<BinderComment> callback) {
        boolean hasAudio = !TextUtils.isEmpty(audioPath);
        if (customChatContentCallback != null && content == null) {
            ChatContentImpl cc = new ChatContentImpl();
            // The content type reflects whether an audio path is present, so the custom callback
            // can tell voice comments from text.
            cc.setType(hasAudio ? ChatContent.ChatContentType.VoiceMessage :
                    ChatContent.ChatContentType.TextMessage);
            try {
                // The copy is taken before cc is handed to the custom callback. The re-entered
                // call uses that copy with the returned info and the updating flag, which skips
                // this branch and later adds custom_info.
                ChatContentImpl cc2 = cc.copy();
                customChatContentCallback.onCreateCustomChatContent(getBinderObject(), cc, info -> {
                    Log.i("Geotagging", "createComment(), customInfo={}", info);
                    cc2.setOldCustomInfo(info);
                    cc2.setUpdating(true);
                    createComment(text, htmlText, mentionedUserIds, audioPath, duration, cc2, payload, callback);
                });
            } catch (Exception e) {
                Log.w("TodoProfileInteractor", "", e);
            }
            return;
        }
        // Audio comments skip the send gate. A payload that is already set means the gate approved
        // it, which stops the gate from firing again on re-entry.
        if (!hasAudio && willSendMessageListener != null && payload == null) {
            TextMessagePayload textMessagePayload = new TextMessagePayload(text);
            willSendMessageListener.onPreAction(textMessagePayload, (allow, result) -> {
                if (allow) {
                    createComment(text, htmlText, mentionedUserIds, audioPath, duration, content, textMessagePayload, callback);
                }
            });
            return;
        }
        String type = hasAudio ? "UPLOAD_TODO_COMMENT" :
                "CREATE_TODO_COMMENT";
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        // The audio file is copied into the SDK's resource temp folder, and the copied file's path
        // is sent, not the caller's path. Without audio, empty text throws
        // IllegalArgumentException, possibly on a re-entered call after the preparation rounds.
        if (!TextUtils.isEmpty(audioPath)) {
            req.addDataItem("path", CoreFileUtil.copyFileToDirectory(audioPath,
                    SdkFactory.getBinderSdk().getResourceTempFolder()).getAbsolutePath());
            req.addDataItem("duration", duration);
        }else if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (!TextUtils.isEmpty(text)) {
            req.addDataItem("text", text);
        }

        // Rich text is trimmed before sending. Plain text is sent untrimmed and only when
        // non-empty, so an audio comment may go out without any text.
        if (!TextUtils.isEmpty(htmlText)) {
            req.addDataItem("rich_text", htmlText.trim());
        }

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        // custom_info is added only when the content is marked updating and has non-empty info. A
        // ChatContent passed in by a caller without the updating flag adds nothing.
        if (content != null && content.isUpdating() &&
                !TextUtils.isEmpty(content.getOldCustomInfo())) {
            req.addDataItem("custom_info", content.getOldCustomInfo());
        }
        Log.d("TodoProfileInteractor", "createComment: req={}", req);
        binderSdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse rsp, String s) {
                if (rsp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = rsp.getDatas();
                    // On success the callback gets a stub comment with only item_id and the binder
                    // id, or null if there is no data. The stub is not placed in the comments
                    // cache, so a later ADD push creates a separate instance.
                    BinderComment comment = null;
                    if (data != null) {
                        String itemId = data.stringValueWithKey("item_id");
                        BinderComment tempComment = new BinderComment();
                        tempComment.setId(itemId);
                        tempComment.setObjectId(binderTodo.getObjectId());
                        comment = tempComment;
                    }
                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * A null comment or empty text logs and returns without calling the callback. The same
     * two-round re-entry as createComment applies. The custom round is seeded with the comment's
     * current custom info, and the send gate runs for every update because there is no audio case.
     */
    @Override
    public void updateComment(BinderComment comment, String text, String htmlText, List<String> mentionedUserIds, ChatContent content, TextMessagePayload payload, Interactor.Callback<Void> callback) {
        if (comment == null) {
            Log.w("TodoProfileInteractor", "<comment> cannot be null!");
            return;
        }
        if (TextUtils.isEmpty(text)) {
            Log.w("TodoProfileInteractor", "<text> cannot be empty!");
            return;
        }
        if (customChatContentCallback != null && content == null) {
            ChatContentImpl cc;
            cc = new ChatContentImpl();
            cc.setType(ChatContent.ChatContentType.TextMessage);
            cc.setOldCustomInfo(comment.getCustomInfo());
            cc.setUpdating(true);
            try {
                ChatContentImpl cc2 = cc.copy();
                customChatContentCallback.onCreateCustomChatContent(getBinderObject(), cc, info -> {
                    Log.i("Geotagging", "updateComment(), customInfo={}", info);
                    cc2.setOldCustomInfo(info);
                    cc2.setUpdating(true);
                    updateComment(comment, text, htmlText, mentionedUserIds, cc2, payload, callback);
                });
            } catch (Exception e) {
                Log.w("TodoProfileInteractor", "", e);
            }
            return;
        }
        if (willSendMessageListener != null && payload == null) {
            TextMessagePayload textMessagePayload = new TextMessagePayload(text);
            willSendMessageListener.onPreAction(textMessagePayload, (allow, result) -> {
                if (allow) {
                    updateComment(comment, text, htmlText, mentionedUserIds, content, textMessagePayload, callback);
                }
            });
            return;
        }

        // The request targets the comment's own id as its item. deleteComment instead uses the
        // to-do id and passes the comment id in data.
        JsonRequest req = new JsonRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(comment.getId());
        req.setObjectId(binderTodo.getObjectId());

        req.addDataItem("text", text);
        if (!TextUtils.isEmpty(htmlText)) {
            req.addDataItem("rich_text", htmlText.trim());
        }

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", mentionedUserIds);
        }
        // Every update through this path is marked as modified, whatever changed.
        req.addDataItem("is_modified", Boolean.TRUE);
        if (content != null && content.isUpdating() &&
                !TextUtils.isEmpty(content.getOldCustomInfo())) {
            req.addDataItem("custom_info", content.getOldCustomInfo());
        }
        Log.d("TodoProfileInteractor", "updateComment(), req={}", req);
        binderSdk.sendBytesRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Deletes by to-do item id with comment_id in the data. The comment must be non-null, and the
     * cache entry is removed only when the DELETE push arrives.
     */
    @Override
    public void deleteComment(@NonNull BinderComment comment, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());

        req.addDataItem("comment_id", comment.getId());

        Log.d("TodoProfileInteractor", "deleteComment: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));

    }

    /**
     * Sets or clears the flag through is_favorite. No log line or suppress option here. Completion
     * follows completeOnSending.
     */
    @Override
    public void markFlagged(boolean flagged, boolean completeOnSending, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("is_favorite", flagged);
        boolean isPending = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(),
                                resp.getErrorDescription());
                    }
                } else {
                    if (!completeOnSending) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                }
            }
        }).isRequestPending();
        if (completeOnSending && isPending) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * On success the callback completes first and then a CoreEvent is posted with the binder id,
     * the event type and the to-do sequence boxed as a Long. A failure calls onError and posts
     * nothing.
     */
    @Override
    public void markCompleted(boolean completed, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("is_complete", completed);
        Log.d("TodoProfileInteractor", "markCompleted: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqID) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    // event type 514 when completed, 513 when not
                    EventBus.getDefault().post(CoreEvent.obtain(binderTodo.getObjectId(),
                            completed ? 514 : 513,
                            Long.valueOf(binderTodo.getSequence())));
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Always sets completion and also sends detail_status 50. Success is checked with
     * isRequestSuccess here, and the event type 514 is posted before the callback runs, which is
     * the reverse of markCompleted.
     */
    @Override
    public void markAsCompleted(@Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binderTodo.getId());
        req.setObjectId(binderTodo.getObjectId());
        req.addDataItem("is_complete", Boolean.TRUE);
        req.addDataItem("detail_status",
                50);

        Log.d("TodoProfileInteractor", "markAsCompleted: req={}", req);
        binderSdk.sendRequest(req, (resp, reqID) -> {
            Log.d("TodoProfileInteractor", "markAsCompleted: resp={}", resp);
            if (resp.isRequestSuccess()) {
                EventBus.getDefault().post(CoreEvent.obtain(binderTodo.getObjectId(),
                        514, Long.valueOf(binderTodo.getSequence())));
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void setAssignee(@NonNull String toUserId, @NonNull String toTeamId, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderTodo.getObjectId());

        JSONArray todos = new JSONArray();
        JSONObject todo = new JSONObject();
        try {
            todo.put("item_id", binderTodo.getId());
            todos.put(todo);
        } catch (JSONException e) {
            // A JSON build failure reports the fixed code 2022 to the callback and returns before
            // anything is sent.
            Log.w("TodoProfileInteractor", "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }
        BinderMember assignee = binderTodo.getAssignee();
        if (assignee != null) {
            if (assignee.isTeam()) {
                req.addDataItem("from_team", assignee.getTeamId());
            } else {
                req.addDataItem("from_user", assignee.getUserId());
            }
        }
        if (!TextUtils.isEmpty(toUserId)) {
            req.addDataItem("to_user", toUserId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            req.addDataItem("to_team", toTeamId);
        }
        req.addDataItem("todos", todos);

        Log.d("TodoProfileInteractor", "setAssignee(), req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Unregisters the three list listeners locally and unsubscribes the to-do event stream, which
     * also notifies the server. It then drops both chat hooks. binderTodo, profileCallback and the
     * three caches are left as they are.
     */
    @Override
    public void cleanup() {
        unsubscribeComments();
        unsubscribeActivities();
        unsubscribeReferences();
        unsubscribe();
        customChatContentCallback = null;
        willSendMessageListener = null;
    }

}
