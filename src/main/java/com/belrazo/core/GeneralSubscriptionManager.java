/*
 * Keeps the user's generic subscription boards as a live list and gathers the general card feeds
 * posted on them. The two parse methods turn server responses into UserBinder entries for the
 * user, keeping only generic subscription boards; subscribe responses apply ADD, UPDATE and DELETE
 * to mObjects. Feed fetching for one board uses a registered feeds interactor when there is one;
 * otherwise it loads the binder once and queues callbacks per binder id while that load runs. The
 * no-argument fetchFeeds fans out over all boards and answers once each board has reported.
 * cleanup releases the interactors and listeners.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeneralSubscriptionManager extends ObjectList<UserBinder> {
    private static final String TAG2 = "GeneralSubscriptionManager";
    /**
     * ArraySet ignores a listener that is added twice, so a single removeSubscriptionListener call
     * drops it.
     */
    final Set<OnSubscriptionListener> subscriptionListeners = new ArraySet<>();
    /**
     * Keyed by binder id; an entry means a load was already started for that binder, so
     * loadBinderFeeds does not start a second one.
     */
    Map<String, BinderInteractor> binderInteractors = new HashMap<>();
    /**
     * Keyed by binder id; fetchFeeds treats a missing entry as a binder that is not loaded yet.
     */
    Map<String, BinderFeedsInteractor> feedsInteractors = new HashMap<>();
    /**
     * Holds the callbacks that wait on an in-flight binder load, keyed by binder id. Each list is
     * removed when its load completes or fails.
     */
    private final Map<String, List<Interactor.Callback<List<BinderFeed>>>> pendingLoadCallbacks = new HashMap<>();

    public GeneralSubscriptionManager(@NonNull MxBinderSdk mxBinderSdk) {
        // The user id becomes mObjectId, which the parse methods use as the owner of each
        // UserBinder.
        super(mxBinderSdk, mxBinderSdk.getUserId(), "subscription_boards");
    }

    @Override
    protected Collection<UserBinder> parseRetrieveResponse(@NonNull Collection<JsonResponseData> retrieveResponse) {
        // Each response item's "id" becomes a board; boards that are not generic subscription
        // boards are dropped.
        Collection<UserBinder> objects = new ArrayList<>();
        for (JsonResponseData responseData : retrieveResponse) {
            String boardId = responseData.stringValueWithKey("id");
            UserBinder ub = new UserBinder(mObjectId, boardId);
            if (CoreSdkUtils.isGenericSubscriptionBoard(ub)) {
                objects.add(ub);
            }
        }
        return objects;
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> subscribeResponse,
                                          @NonNull Collection<UserBinder> createdObjects,
                                          @NonNull Collection<UserBinder> updatedObjects,
                                          @NonNull Collection<UserBinder> deletedObjects) {
        // Updates mObjects in place and reports each change in the matching output collection. For
        // example, ADD for a board already in mObjects goes to updatedObjects, not createdObjects.
        // Operations other than ADD, UPDATE and DELETE are ignored.
        for (JsonResponseData responseData : subscribeResponse) {
            String boardId = responseData.stringValueWithKey("id");
            UserBinder ub = new UserBinder(mObjectId, boardId);
            if (!CoreSdkUtils.isGenericSubscriptionBoard(ub)) {
                // Not a generic subscription board.
                continue;
            }
            String operation = responseData.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) { // Add or update
                if (mObjects.contains(ub)) {
                    updatedObjects.add(ub);
                } else {
                    mObjects.add(ub);
                    createdObjects.add(ub);
                }
            } else if ("DELETE".equals(operation)) { // delete
                // Removing through the iterator lets the loop delete while it walks mObjects, and
                // it removes every entry equal to the deleted board.
                for (Iterator<UserBinder> iterator = mObjects.iterator(); iterator.hasNext(); ) {
                    UserBinder binder = iterator.next();
                    if (ub.equals(binder)) {
                        iterator.remove();
                        deletedObjects.add(binder);
                    }
                }
            }
        }
    }

    @Override
    protected void cleanup() {
        // Interactors are cleaned up before their maps are cleared, so a later fetchFeeds starts
        // fresh loads instead of reusing released ones.
        super.cleanup();
        for (Map.Entry<String, BinderInteractor> entry : binderInteractors.entrySet()) {
            entry.getValue().cleanup();
        }
        binderInteractors.clear();

        for (Map.Entry<String, BinderFeedsInteractor> entry : feedsInteractors.entrySet()) {
            entry.getValue().cleanup();
        }
        feedsInteractors.clear();

        subscriptionListeners.clear();
    }

    /**
     * Add a OnSubscriptionListener to be notified.
     *
     * @param listener The listener to be added.
     */
    public void addSubscriptionListener(OnSubscriptionListener listener) {
        subscriptionListeners.add(listener);
    }

    /**
     * Remove a OnSubscriptionListener.
     *
     * @param listener The listener to be removed.
     */
    public void removeSubscriptionListener(OnSubscriptionListener listener) {
        subscriptionListeners.remove(listener);
    }

    /**
     * When there is no group or subscriptions are disabled, the callback gets an empty list at
     * once and nothing is loaded.
     */
    public void fetchFeeds(UserBinder binder, final Interactor.Callback<List<BinderFeed>> callback) {
        GroupObject group = MEPCoreManager.getInstance().getGroupManager().getGroupObject();
        if (group == null || !group.isSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }
        final BinderFeedsInteractor feedsInteractor = feedsInteractors.get(binder.getBinderId());
        if (feedsInteractor != null) {
            // Start 0 and count Integer.MAX_VALUE ask for every feed of the binder; only general
            // card feeds are passed on.
            feedsInteractor.retrieveFeeds(0L, Integer.MAX_VALUE, null, new Interactor.Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> feedsCollection) {
                    if (callback != null) {
                        callback.onCompleted(filterGeneralFeeds(feedsCollection));
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    if (callback != null) {
                        callback.onError(errCode, errMessage);
                    }
                }
            });
        } else { // Not loaded yet.
            // Do binder load and retrieve feeds after load successful.
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(binder.getBinderId());
            loadBinderFeeds(binderObject, callback);
        }
    }

    /**
     * The latch serves only as a counter and is never awaited; the caller's callback fires when
     * the count reaches zero. Failures also count down, so a failed board adds nothing and its
     * error is only logged. For example, with 3 boards and one failure the count goes 3, 2, 1, 0,
     * and the callback gets the feeds of the two boards that succeeded.
     */
    public void fetchFeeds(final Interactor.Callback<List<BinderFeed>> callback) {
        GroupObject group = MEPCoreManager.getInstance().getGroupManager().getGroupObject();
        if (group == null || !group.isSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }
        final List<UserBinder> generalSubsBoards = this.retrieve();
        // A null or empty board list still calls back, with an empty list.
        if (generalSubsBoards != null && !generalSubsBoards.isEmpty()) {
            final CountDownLatch feedsLatch = new CountDownLatch(generalSubsBoards.size());
            // Each fetch has its own latch and list, and that list is handed to the caller.
            final List<BinderFeed> collectedFeeds = new ArrayList<>(3);

            for (UserBinder board : generalSubsBoards) {
                this.fetchFeeds(board, new Interactor.Callback<List<BinderFeed>>() {
                    @Override
                    public void onCompleted(List<BinderFeed> feedsList) {
                        // Feeds are added before the count drops, so the call that reaches zero
                        // passes on every collected feed.
                        collectedFeeds.addAll(feedsList);
                        feedsLatch.countDown();
                        if (feedsLatch.getCount() == 0 && callback != null) {
                            callback.onCompleted(collectedFeeds);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMessage) {
                        Log.e(TAG2, "fetchFeeds: count={}, errorCode={}, message={}", feedsLatch.getCount(), errCode, errMessage);
                        feedsLatch.countDown();
                        if (feedsLatch.getCount() == 0 && callback != null) {
                            callback.onCompleted(collectedFeeds);
                        }
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
        }
    }

    /**
     * A null collection gives an empty list; otherwise the matching feeds keep their input order.
     */
    List<BinderFeed> filterGeneralFeeds(Collection<BinderFeed> feedsCollection) {
        List<BinderFeed> generalFeeds = new ArrayList<>(3);
        if (feedsCollection != null) {
            for (BinderFeed feed : feedsCollection) {
                if (isGeneralFeed(feed)) {
                    generalFeeds.add(feed);
                }
            }
        }
        return generalFeeds;
    }

    /**
     * True only when the comment's rich text parses as a JSON object with a "card" object whose
     * "type" is "general"; any other shape, or malformed JSON, gives false.
     */
    private boolean isGeneralFeed(BinderFeed feed) {
        if (feed == null || feed.getBinderComment() == null) {
            return false;
        }

        BinderComment comment = feed.getBinderComment();
        if (comment == null) {
            return false;
        }
        String richText = comment.getRichText();
        Log.d(TAG2, "isGeneralFeed: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            // Not a card owned feed
            return false;
        }

        try {
            JSONObject cardObj = new JSONObject(richText)
                    .optJSONObject("card");
            Log.d(TAG2, "parseGeneralFeed: card={}", cardObj);
            if (cardObj == null) {
                // Not a card message.
                return false;
            }

            // optString returns an empty string for a missing key, so a card without a type is not
            // general.
            if ("general".equals(cardObj.optString("type"))) {
                // General card
                return true;
            }
        } catch (JSONException e) {
            Log.w(TAG2, "", e);
        }
        return false;
    }

    /**
     * The first call for an id creates the loader and registers its waiting list before load
     * starts, so calls that arrive during the load only add their callback to that list.
     */
    private void loadBinderFeeds(BinderObject binderObject,
                                 final Interactor.Callback<List<BinderFeed>> callback) {
        final String objectId = binderObject.getObjectId();
        BinderInteractor loader = binderInteractors.get(objectId);
        if (loader == null) {
            final List<Interactor.Callback<List<BinderFeed>>> waiting = new ArrayList<>();
            waiting.add(callback);
            pendingLoadCallbacks.put(objectId, waiting);
            loader = new BinderInteractorImpl();
            loader.init(new BinderLoadCallback(this, binderObject, new Interactor.Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> feeds) {
                    // The identity check removes the entry only if it is still this load's list,
                    // so a list registered later under the same id is left alone.
                    if (pendingLoadCallbacks.get(objectId) == waiting) {
                        pendingLoadCallbacks.remove(objectId);
                    }
                    for (Interactor.Callback<List<BinderFeed>> cb : waiting) {
                        if (cb != null) {
                            cb.onCompleted(feeds);
                        }
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    if (pendingLoadCallbacks.get(objectId) == waiting) {
                        pendingLoadCallbacks.remove(objectId);
                    }
                    // Every waiting caller gets the same error code and message.
                    for (Interactor.Callback<List<BinderFeed>> cb : waiting) {
                        if (cb != null) {
                            cb.onError(errCode, errMessage);
                        }
                    }
                }
            }, objectId));
            // This will call onBinderLoadSuccess/onBinderLoadFailed.
            loader.load(objectId, null);
            // Storing the loader marks the binder as loading, so later calls for this id take the
            // branch that adds to the waiting list.
            binderInteractors.put(objectId, loader);
        } else {
            List<Interactor.Callback<List<BinderFeed>>> waiting = pendingLoadCallbacks.get(objectId);
            if (waiting != null) {
                waiting.add(callback);
            }
        }
    }

    /**
     * Callbacks for lists of feeds that were created, updated or deleted; listeners are registered
     * with addSubscriptionListener and all are dropped by cleanup.
     */
    public interface OnSubscriptionListener {
        void onSubscriptionFeedsCreated(List<BinderFeed> feeds);

        void onSubscriptionFeedsUpdated(List<BinderFeed> feeds);

        void onSubscriptionFeedsDeleted(List<BinderFeed> feeds);
    }
}
