package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.AbsTodo
import com.belrazo.binder.model.entity.BinderTodo

/**
 * Picks the todo whose sequence matches [sequence] from the loaded list and passes it
 * to [callback] if it is a [BinderTodo], otherwise passes null.
 */
class FindTodoObjectCallback(
    private val callback: Interactor.Callback<BinderTodo>?,
    private val sequence: Long
) : Interactor.Callback<List<AbsTodo>> {
    override fun onCompleted(todos: List<AbsTodo>?) {
        var todo: AbsTodo? = null
        todos?.let {
            for (b in it) {
                if (sequence == b.sequence) {
                    todo = b
                    break
                }
            }
        }
        callback?.onCompleted(todo as? BinderTodo)
    }

    override fun onError(errorCode: Int, message: String?) {
        callback?.onError(errorCode, message)
    }
}
