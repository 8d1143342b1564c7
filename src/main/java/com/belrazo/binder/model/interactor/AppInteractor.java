package com.belrazo.binder.model.interactor;

/**
 * Interactor for app-level requests.
 */
public interface AppInteractor {

    /**
     * Send the app statistics to the server.
     *
     * @param appStats           statistics to send
     * @param completionCallback called with true on success
     */
    void updateAppStatistics(String appStats, Interactor.Callback<Boolean> completionCallback);
}
