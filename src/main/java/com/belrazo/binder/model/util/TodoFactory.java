package com.belrazo.binder.model.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderTodo;

/**
 * Creates the todo entity for a "todo_type" property value. Every type (old, flow, pure flow or
 * unknown) is read through BinderTodo, the only concrete AbsTodo.
 */
public final class TodoFactory {

    private TodoFactory() {
    }

    @NonNull
    public static AbsTodo newTodo(@Nullable String todoType) {
        return new BinderTodo();
    }
}
