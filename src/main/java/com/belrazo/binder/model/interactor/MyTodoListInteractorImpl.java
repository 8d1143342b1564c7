package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyTodoListInteractorImpl implements MyTodoListInteractor {
    /**
     * Set only in init; both retrieve methods dereference it, so calling them before init fails.
     */
    private UserBindersInteractor userBinders;

    /**
     * Sorts binders by descending activity time: 500 before 300, because compare(500, 300) returns
     * -1. The explicit branches avoid casting a long difference to int, which could overflow;
     * equal times return 0.
     */
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            long le = getLastActivityTime(lhs);
            long ee = getLastActivityTime(rhs);
            if (le == ee) {
                return 0;
            } else {
                return le > ee ? -1 : 1;
            }
        }
    };

    /**
     * A feed timestamp of zero or less falls back to the inner binder's updated time. A null
     * binder yields 0 so it sorts after binders with positive times, because sorting runs before
     * the loop skips nulls.
     */
    private long getLastActivityTime(UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        long time = binder.getLastFeedTimestamp();
        if (time <= 0) {
            time = binder.getInnerBinder().getUpdatedTime();
        }
        return time;
    }

    private Comparator<AbsTodo> todoComparator = new Comparator<AbsTodo>() {
        @Override
        public int compare(AbsTodo lhs, AbsTodo rhs) {
            long le = lhs.getCreatedTime();
            long ee = rhs.getCreatedTime();
            if (le == ee) {
                return 0;
            } else {
                return le > ee ? -1 : 1;
            }
        }
    };

    @Override
    public void init() {
        userBinders = new UserBindersInteractorImpl();
    }

    @Override
    public void retrieveTodoList(final Callback<List<AbsTodo>> listCallback) {
        // The binder list arrives asynchronously; the result list is built only inside this
        // callback.
        userBinders.retrieveBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> userBinders) {
                List<AbsTodo> todoList = new ArrayList<>();
                if (userBinders != null) {
                    // Sorting works on a copy, so the collection handed back by the interactor is
                    // left unreordered.
                    List<UserBinder> binders = new ArrayList<>(userBinders);
                    Collections.sort(binders, binderComparator);
                    for (UserBinder binder : binders) {
                        if (binder == null || binder.getStatus() == 10) {
                            continue;
                        }
                        BinderObject binderObject = binder.getInnerBinder();
                        if (binderObject == null) {
                            continue;
                        }
                        List<AbsTodo> todos = new ArrayList<>();
                        List<AbsTodo> binderTodos = binderObject.getMyTodoList();
                        if (binderTodos != null && !binderTodos.isEmpty()) {
                            for (AbsTodo todo : binderTodos) {
                                if (!todo.isCompleted()) {
                                    todos.add(todo);
                                }
                            }
                            Collections.sort(todos, todoComparator);
                        }

                        if (!todos.isEmpty()) { // not empty
                            todoList.addAll(todos);
                        }
                    }
                }

                // A null callback makes the whole retrieval a no-op for the caller. A null binder
                // collection still reports an empty list rather than an error.
                if (listCallback != null) {
                    listCallback.onCompleted(todoList);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listCallback != null) {
                    listCallback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void retrieveCreateByMeTodoList(final Callback<List<AbsTodo>> listCallback) {
        userBinders.retrieveBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> userBinders) {
                List<AbsTodo> todoList = new ArrayList<>();
                if (userBinders != null) {
                    List<UserBinder> binders = new ArrayList<>(userBinders);
                    Collections.sort(binders, binderComparator);
                    for (UserBinder binder : binders) {
                        if (binder == null || binder.getStatus() == 10) {
                            continue;
                        }
                        BinderObject binderObject = binder.getInnerBinder();
                        if (binderObject == null) {
                            continue;
                        }
                        List<AbsTodo> binderTodos = binderObject.getCreateByMeTodoList();
                        List<AbsTodo> todos = new ArrayList<>();
                        if (binderTodos != null && !binderTodos.isEmpty()) {
                            for (AbsTodo todo : binderTodos) {
                                if (!todo.isCompleted()) {
                                    todos.add(todo);
                                }
                            }
                            Collections.sort(todos, todoComparator);
                        }

                        if (!todos.isEmpty()) { // not empty
                            todoList.addAll(todos);
                        }
                    }
                }

                if (listCallback != null) {
                    listCallback.onCompleted(todoList);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listCallback != null) {
                    listCallback.onError(errorCode, message);
                }
            }
        });

    }
}
