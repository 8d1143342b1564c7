/*
 * Declares activity-log posting as two overloads plus a cleanup. Both post methods report
 * completion through a callback that must not be null.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;

/**
 * Interactor for posting activity logs.
 */
public interface ActivityLogInteractor {

    void postActivityLog(String actionGroupId, String actionTypeId, String clientIp, String boardId,
                         String detail, @NonNull Interactor.Callback<Void> callback);

    /**
     * The account id comes first, ahead of the same six arguments the shorter overload takes.
     */
    void postActivityLog(String accountId, String actionGroupId, String actionTypeId, String clientIp,
                         String boardId, String detail, @NonNull Interactor.Callback<Void> callback);

    void cleanup();
}
