package com.belrazo.binder.model;

/**
 * Hook the host sets to look at an action, such as sending a text message, before it runs. The
 * action goes ahead only when the host answers through next with proceed set to true; answering
 * false, or not answering, drops it.
 *
 * @param <T> the payload describing the action
 */
public interface CorePreActionListener<T> {
    void onPreAction(T payload, Next<T> next);

    interface Next<T> {
        void onResult(boolean proceed, T result);
    }
}
