package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.TodoFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderTodoListInteractorImpl implements BinderTodoListInteractor {
    private static final String TAG = "BinderTodoListInteractor";

    /**
     * Set by init; every request and every cached entity takes its object id from here, so calling
     * a request method before init fails with a NullPointerException on getObjectId.
     */
    private BinderObject binderObject;
    /**
     * Request id of the active subscription, which is also the key its listener was registered
     * under; null when no subscription is active.
     */
    private String subscribeId;
    /**
     * Receives the change pushes handled in handleTodoListChanges; cleanup sets it to null, so
     * pushes that arrive later are dropped without notice.
     */
    private OnBinderTodoCallback todoCallback;

    private Map<String, AbsTodo> todoCache = new HashMap<>();

    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    @Override
    public void init(BinderObject binderObject, OnBinderTodoCallback todoCallback) {
        // Only logs a warning; the inner binder is still stored and used like any other.
        if (binderObject instanceof InnerBinder) {
            Log.w(TAG, "init: inner binder not support offline!");
        }
        this.binderObject = binderObject;
        this.todoCallback = todoCallback;
    }

    @Override
    public void cleanup() {
        // The listener is unregistered before the callback is cleared, so no further pushes are
        // routed to this instance.
        cancelSubscription();
        this.todoCallback = null;
    }

    /**
     * Calling this twice is harmless: subscribeId is cleared after unregistering, so the second
     * call finds it empty and does nothing.
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    private void handleTodoListChanges(JsonResponse resp) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<AbsTodo> createdList = null;
            List<AbsTodo> updatedList = null;
            List<AbsTodo> deletedList = null;

            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> todoDatas = datas.datasWithKey("todos");
                if (todoDatas != null) {
                    for (JsonResponseData todoData : todoDatas) {
                        String todoId = todoData.stringValueWithKey("id");
                        String todoType = binderSdk.getPropertyStringValue(binderObject.getObjectId(), todoId, "todo_type");
                        String op = todoData.stringValueWithKey("operation");
                        if ("ADD".equals(op)) {
                            // ADD reuses a cached entity when one exists, for example one already
                            // returned by the initial list, so listeners receive the same object
                            // the caller holds.
                            AbsTodo todo = todoCache.get(todoId);
                            if (todo == null) {
                                todo = TodoFactory.newTodo(todoType);
                                todo.setId(todoId);
                                todo.setObjectId(binderObject.getObjectId());
                                todoCache.put(todoId, todo);
                            }
                            if (createdList == null) {
                                createdList = new ArrayList<>();
                            }
                            createdList.add(todo);
                        } else if ("UPDATE".equals(op)) {
                            AbsTodo todo = todoCache.get(todoId);
                            if (todo != null) {
                                if (updatedList == null) {
                                    updatedList = new ArrayList<>();
                                }
                                updatedList.add(todo);
                            }
                        } else if ("DELETE".equals(op)) {
                            // DELETE removes the entity from the cache and reports it only if it
                            // was cached, so a repeated DELETE for the same id fires nothing the
                            // second time.
                            AbsTodo todo = todoCache.remove(todoId);
                            if (todo != null) {
                                if (deletedList == null) {
                                    deletedList = new ArrayList<>();
                                }
                                deletedList.add(todo);
                            }
                        }
                    }
                }
            }

            // notify the result
            if (this.todoCallback != null) {
                // The lists are created only on first use, and these checks skip null or empty
                // ones, so a push with no matching entries fires no callback. When callbacks do
                // fire, the order is created, then updated, then deleted.
                if (createdList != null && !createdList.isEmpty()) {
                    this.todoCallback.onTodoListCreated(createdList);
                }

                if (updatedList != null && !updatedList.isEmpty()) {
                    this.todoCallback.onTodoListUpdated(updatedList);
                }

                if (deletedList != null && !deletedList.isEmpty()) {
                    this.todoCallback.onTodoListDeleted(deletedList);
                }
            }
        }
    }

    @Override
    public void subscribe(Callback<List<AbsTodo>> callback) {
        // remove the previous request
        cancelSubscription();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh UUID serves as both the listener key and the request id below; the listener is
        // registered before the request is sent, so no response can arrive before it is in place.
        this.subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String id) {
                // onExecute carries the initial list result, which goes to the caller's callback;
                // onResponse carries the later change pushes.
                handleTodoListResp(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String id) {
                handleTodoListChanges(resp);
            }
        });
        req.setRequestId(this.subscribeId);
        req.setObjectId(this.binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "todos");
        Log.i(TAG, "subscribe(), req={}", req);
        binderSdk.sendLongRequest(req);
    }

    private void handleTodoListResp(JsonResponse resp, Callback<List<AbsTodo>> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<AbsTodo> todos = new ArrayList<>();
            String[] todoIds = resp.stringArrayValueWithKey("data");
            if (todoIds != null) {
                for (String todoId : todoIds) {
                    AbsTodo todo = todoCache.get(todoId);
                    if (todo == null) {
                        final String todoType = binderSdk.getPropertyStringValue(binderObject.getObjectId(), todoId, "todo_type");
                        todo = TodoFactory.newTodo(todoType);
                        todo.setId(todoId);
                        todo.setObjectId(binderObject.getObjectId());
                        todoCache.put(todoId, todo);
                    }
                    todos.add(todo);
                }
            }
            if (callback != null) {
                callback.onCompleted(todos);
            }
        } else if (callback != null) {
            // A failure passes on the SDK's error code and description; without a callback, the
            // failure is dropped.
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    @Override
    public void retrieveAllTodoList(final Callback<List<AbsTodo>> callback) {
        // Unfiltered and not subscribed, so no change pushes follow; the opened and completed
        // variants differ only in the filter they add.
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("property", "todos");
        Log.i(TAG, "retrieveAllTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String req_id) {
                handleTodoListResp(resp, callback);
            }
        });
    }

    @Override
    public void retrieveOpenedTodoList(final Callback<List<AbsTodo>> callback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("property", "todos");
        req.addFilter("is_open");
        Log.i(TAG, "retrieveOpenedTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String req_id) {
                handleTodoListResp(resp, callback);
            }
        });
    }

    @Override
    public void retrieveCompletedTodoList(final Callback<List<AbsTodo>> callback) {
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("property", "todos");
        req.addFilter("is_complete");
        Log.i(TAG, "retrieveCompletedTodoList(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String req_id) {
                handleTodoListResp(resp, callback);
            }
        });
    }

    @Override
    @Deprecated
    public void createTodo(String title, String notes, List<String> notify_user_ids, Callback<BinderTodo> callback) {
        // Passing -1 for both editor types leaves them out of the request.
        createTodo(title, notes, notify_user_ids, -1, -1, callback);
    }

    @Override
    @Deprecated
    public void createTodo(String title, String notes, List<String> notify_user_ids, int editableEditorType, int completableEditorType,Callback<BinderTodo> callback) {
        // The older overloads default to foreground mode.
        createTodo(title, notes, notify_user_ids, editableEditorType, completableEditorType, true, callback);
    }
    @Override
    public void createTodo(String name, String note, List<String> notifyUserIds, int editableEditorType, int completableEditorType, boolean foreground,
            final Callback<BinderTodo> callback) {
        // A null or empty name throws before anything is sent.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        final JsonRequest req = buildCreateTodoRequest(binderObject, name, note, notifyUserIds, editableEditorType, completableEditorType);
        Log.i(TAG, "createTodo(), req={}", req);
        final JsonResponse resp = binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String req_id) {
                // In foreground mode a successful server response is ignored here, since the
                // caller was already answered from the returned response; errors reach the
                // callback in both modes.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (!foreground) {
                        handleCreateTodoResp(resp, binderObject, callback);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
        // Foreground callers get their result at once from the response sendRequest returns, when
        // that response is still pending, instead of waiting for the server.
        if (resp.isRequestPending() && foreground) {
            handleCreateTodoResp(resp, binderObject, callback);
        }
    }

    @NonNull
    public static JsonRequest buildCreateTodoRequest(BinderObject binderObject, String name, String note, List<String> notifyUserIds,
                                               int editableEditorType, int completableEditorType) {
        // The name is always included; the note, mentioned user ids and either editor type are
        // added only when non-empty or not -1. For example, note "" and editableEditorType -1
        // produce a request holding just the name and any mentions.
        final JsonRequest req = new JsonRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", name);
        if (!TextUtils.isEmpty(note)) {
            req.addDataItem("note", note);
        }
        if (notifyUserIds != null && !notifyUserIds.isEmpty()) {
            req.addDataItem("mentioned_user_ids", notifyUserIds);
        }
        if (editableEditorType != -1) {
            req.addDataItem("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            req.addDataItem("completable_editor_type", completableEditorType);
        }
        return req;
    }

    public static void handleCreateTodoResp(JsonResponse resp, BinderObject binderObject, Callback<BinderTodo> callback) {
        BinderTodo todo = null;
        final JsonResponseData datas = resp.getDatas();
        if (datas != null) {
            String todoId = datas.stringValueWithKey("todo_id");
            todo = new BinderTodo();
            todo.setId(todoId);
            todo.setObjectId(binderObject.getObjectId());
        }
        if (callback != null) {
            callback.onCompleted(todo);
        }
    }

    @Override
    public void moveTodo(BinderTodo srcTodo, UserBinder ub, Callback<Void> callback) {
        // A copy into that binder (with its due date and reminder), then the delete from this one.
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        // The profile interactor is set up with no change callback, because only its copy and
        // delete calls are used.
        profile.init(srcTodo, null);
        profile.copyTodo(new BinderObject(ub.getBinderId()), "", "", true, new Callback<BinderTodo>() {
            @Override
            public void onCompleted(BinderTodo copy) {
                profile.deleteTodo(callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void moveTodo(AbsTodo srcTodo, AbsTodo beforeTodo, Callback<Void> callback) {
        // A null source only logs and returns; the callback is never called.
        if (srcTodo == null) {
            Log.w(TAG, "moveTodo(), <todo> cannot be null");
            return;
        }

        final JsonRequest req = new JsonRequest("BOARD_REORDER_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("src_todo", srcTodo.getId());

        // Without beforeTodo, the "before_todo" item is left out of the request entirely.
        if (beforeTodo != null) {
            req.addDataItem("before_todo", beforeTodo.getId());
        }
        Log.i(TAG, "moveTodo(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

}
