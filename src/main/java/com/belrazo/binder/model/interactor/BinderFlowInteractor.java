/*
 * Declares the operations on one binder flow. No later method takes the flow as an argument, so
 * init must bind it, together with the flow and activity listeners, before the flow is subscribed
 * to or changed.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;

import java.util.List;

/**
 * Interactor for a binder flow and its activities.
 */
public interface BinderFlowInteractor {

    void init(BinderFlow flow, OnBinderFlowCallback callback, OnFlowActivityCallback activityCallback);

    void subscribe(Interactor.Callback<Void> callback);

    void subscribeActivities(Interactor.Callback<List<BinderFeed>> callback);

    void setBookmarked(boolean bookmarked, Interactor.Callback<Void> callback);

    void update(String name, List<String> mentionedUserIds, String note, boolean todo,
                Interactor.Callback<Void> callback);

    void setCompleted(boolean completed, Interactor.Callback<Void> callback);

    void cleanup();

    interface OnBinderFlowCallback {

        void onBinderFlowUpdated();

        void onBinderFlowDeleted();

        void onFlowTodoUpdated();
    }

    /**
     * Activity changes arrive as lists of BinderFeed, with one callback per kind of change, in the
     * same shape that subscribeActivities hands to its callback.
     */
    interface OnFlowActivityCallback {

        void onActivitiesCreated(List<BinderFeed> feeds);

        void onActivitiesUpdated(List<BinderFeed> feeds);

        void onActivitiesDeleted(List<BinderFeed> feeds);
    }
}
