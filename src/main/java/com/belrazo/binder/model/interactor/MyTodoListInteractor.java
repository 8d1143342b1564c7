package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;

import java.util.List;

/**
 * Interactor for the todos of the current user across binders.
 */
public interface MyTodoListInteractor {

    void init();

    void retrieveTodoList(Interactor.Callback<List<AbsTodo>> listCallback);

    void retrieveCreateByMeTodoList(Interactor.Callback<List<AbsTodo>> listCallback);
}
