package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Interactor for the todo list of a binder.
 */
public interface BinderTodoListInteractor extends Interactor {

    void init(BinderObject binderObject, OnBinderTodoCallback todoCallback);

    void cleanup();

    void subscribe(Callback<List<AbsTodo>> callback);

    void retrieveAllTodoList(Callback<List<AbsTodo>> callback);

    void retrieveOpenedTodoList(Callback<List<AbsTodo>> callback);

    void retrieveCompletedTodoList(Callback<List<AbsTodo>> callback);

    /**
     * Deprecated; the overloads below add editor types and then the foreground flag.
     */
    @Deprecated
    void createTodo(String title, String notes, List<String> notifyUserIds, Callback<BinderTodo> callback);

    @Deprecated
    void createTodo(String title, String notes, List<String> notifyUserIds, int editableEditorType,
                    int completableEditorType, Callback<BinderTodo> callback);

    /**
     * @param foreground complete the callback from the immediate (pending) response instead of the
     *                   later server response
     */
    void createTodo(String name, String note, List<String> notifyUserIds, int editableEditorType,
                    int completableEditorType, boolean foreground, Callback<BinderTodo> callback);

    void moveTodo(BinderTodo srcTodo, UserBinder ub, Callback<Void> callback);

    void moveTodo(AbsTodo srcTodo, AbsTodo beforeTodo, Callback<Void> callback);

    /**
     * Change events arrive in batches, with one list per kind of change.
     */
    interface OnBinderTodoCallback {

        void onTodoListCreated(List<AbsTodo> todos);

        void onTodoListUpdated(List<AbsTodo> todos);

        void onTodoListDeleted(List<AbsTodo> todos);
    }
}
