/*
 * Finds the client relation behind a relation conversation and forwards changes from the relation
 * repository to listeners registered per relation. relationListeners maps each watched relation to
 * its listener set. An entry is created on the first subscribe and removed when its set empties or
 * its relation is deleted. The static helpers read binder membership and the current user from
 * MyProfileInteractorImpl, so they need no manager instance. destroy clears the map and detaches
 * from the repository.
 */
package com.belrazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.util.Log;

import java.util.Collection;

/**
 * Relation manager
 */
@SuppressWarnings("unused")
public final class RelationManager {

    private static final String TAG = "RelationManager";

    private final ConversationManager conversationManager;
    private final UserRelationRepository relationStore;
    /**
     * Keyed by UserRelation, so lookups from repository callbacks depend on that type's equals and
     * hashCode matching the subscribed instance.
     */
    private final ArrayMap<UserRelation, ArraySet<OnRelationListener>> relationListeners = new ArrayMap<>();

    @Nullable
    public static BinderMember findClientMember(@NonNull UserBinder userBinder) {
        BinderObject binderObj = userBinder.getInnerBinder();
        return findClientMember(binderObj);
    }

    /**
     * Returns the first external member, checking active members before deleted ones, so a client
     * who has left is still found. Returns null when neither list has one.
     */
    @Nullable
    public static BinderMember findClientMember(@NonNull BinderObject binderObj) {
        for (BinderMember member : binderObj.getMembers()) {
            if (member.isExternalUser()) {
                return member;
            }
        }
        for (BinderMember member : binderObj.getDeletedMembers()) {
            if (member.isExternalUser()) {
                return member;
            }
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isMyRelationConversation(@NonNull UserBinder binder) {
        return ConversationManager.isMyRelationConversation(binder);
    }

    /**
     * Only relation binders qualify. An external current user qualifies by being listed among the
     * members; any other user qualifies only by being the owner. A missing owner gives false.
     */
    public static boolean isMyRelationConversation(@NonNull BinderObject binderObject) {
        if (!binderObject.isRelation()) {
            return false;
        }
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me.isExternalUser()) {
            return hasMember(binderObject, me);
        }

        BinderMember owner = binderObject.getOwner();
        return owner != null && owner.isMyself();
    }

    /**
     * Matches by user id rather than by object identity.
     */
    private static boolean hasMember(@NonNull BinderObject binderObject, @NonNull UserObject me) {
        for (BinderMember member : binderObject.getMembers()) {
            if (member.getUserId().equals(me.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * onInit and onCreated only log. Updates go to every listener registered for that relation.
     * Deletions notify the listeners and then drop the relation's entry, so a later update for it
     * reaches no one until someone subscribes again.
     */
    private final MXObjectsListener2<UserRelation> relationSubscriber = new MXObjectsListener2<UserRelation>() {
        @Override
        public void onInit(Collection<UserRelation> objects) {
            // nothing
        }

        @Override
        public void onCreated(Collection<UserRelation> collection) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtil.toString(collection));
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtil.toString(collection));
            for (UserRelation relation : collection) {
                ArraySet<OnRelationListener> listeners = relationListeners.get(relation);
                if (listeners == null) {
                    continue;
                }
                for (OnRelationListener listener : listeners) {
                    listener.onRelationUpdated(relation);
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtil.toString(collection));
            for (UserRelation relation : collection) {
                ArraySet<OnRelationListener> listeners = relationListeners.get(relation);
                if (listeners == null) {
                    continue;
                }
                for (OnRelationListener listener : listeners) {
                    listener.onRelationDeleted(relation);
                }
                relationListeners.remove(relation);
            }
        }
    };

    /**
     * Package-private; subscribes to the repository at once, so destroy must be called to detach.
     */
    RelationManager(ConversationManager manager, UserRelationRepository relationStore) {
        this.conversationManager = manager;
        this.relationStore = relationStore;
        relationStore.subscribe(relationSubscriber);
    }

    void destroy() {
        relationListeners.clear();
        relationStore.unsubscribe(relationSubscriber);
    }

    @Nullable
    @Deprecated
    public UserRelation findRelation(@NonNull String userId) {
        return relationStore.getRelation(userId);
    }

    /**
     * Maps a relation conversation to the relation of its client. An internal current user looks
     * for the external member; otherwise the binder owner is taken as the client. Returns null
     * when the conversation is not the user's or no client is found. The lookup itself goes
     * through the deprecated id form.
     */
    @SuppressWarnings("WeakerAccess")
    public UserRelation findRelation(@NonNull UserBinder userBinder) {
        if (!isMyRelationConversation(userBinder)) {
            return null;
        }

        UserObject client;
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me.isInternalUser()) {
            client = findClientMember(userBinder);
        } else {
            client = userBinder.getOwner();
        }
        if (client == null) {
            return null;
        }

        return findRelation(client.getUserId());
    }

    /**
     * Resolves the client the same way as the UserBinder form, but the ownership check uses this
     * class's own isMyRelationConversation.
     */
    public UserRelation findRelation(@NonNull BinderObject binderObject) {
        if (!isMyRelationConversation(binderObject)) {
            return null;
        }

        UserObject client;
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (me.isInternalUser()) {
            client = findClientMember(binderObject);
        } else {
            client = binderObject.getOwner();
        }
        if (client == null) {
            return null;
        }

        return findRelation(client.getUserId());
    }

    /**
     * The set is created with capacity 4, and adding the same listener twice has no effect.
     */
    public void subscribeRelationUpdated(UserRelation userRelation, OnRelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}", userRelation == null ? "null" : userRelation.toString());
        ArraySet<OnRelationListener> listeners = relationListeners.get(userRelation);
        if (listeners == null) {
            listeners = new ArraySet<>(4);
            relationListeners.put(userRelation, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Drops the map entry once its last listener is removed, so no empty sets remain. An unknown
     * relation or listener is ignored.
     */
    public void unsubscribeRelationUpdated(UserRelation userRelation, OnRelationListener listener) {
        ArraySet<OnRelationListener> listeners = relationListeners.get(userRelation);
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                relationListeners.remove(userRelation);
            }
        }
    }

    public interface OnRelationListener {
        void onRelationUpdated(UserRelation userRelation);

        void onRelationDeleted(UserRelation userRelation);
    }
}
