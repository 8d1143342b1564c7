/*
 * Keeps an in-memory map of collaborators and passes changes on to its own listeners. A
 * collaborator is a contact with no relation entry where the current user or the contact is
 * external. The constructor subscribes to both the contact and the relation repositories, then
 * fills the map from the contacts it retrieves. Contact events add, report or drop entries, and
 * relation events move contacts out of the map or back in, because a relation disqualifies a
 * contact. Each handler collects changes into batches before notifying, and release() removes the
 * subscriptions and empties the state.
 */
package com.belrazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class CollaboratorCache {

    private final static String TAG = "a";
    private final UserContactRepository contactCache;
    private final UserRelationRepository relationCache;
    /**
     * Keyed by contact id (getId), not by user id, so lookups by user id first go through
     * contactCache to find that id.
     */
    private final HashMap<String, UserContact> collaborators = new HashMap<>();
    /**
     * ArraySet ignores a listener that is already present, which lets addListener skip a second
     * onInit for it.
     */
    private final ArraySet<MXObjectsListener2<UserContact>> listeners = new ArraySet<>();
    /**
     * Set at the end of init() and cleared by release(); addListener sends onInit only while it is
     * true.
     */
    private boolean initialized = false;
    /**
     * onInit does nothing here because init() fills the map itself through retrieve().
     */
    private final MXObjectsListener2<UserContact> contactListener = new MXObjectsListener2<UserContact>() {
        @Override
        public void onInit(Collection<UserContact> objs) {

        }

        @Override
        public void onCreated(Collection<UserContact> objs) {
            // Only contacts that qualify are stored and reported; the rest of the batch is
            // ignored.
            List<UserContact> created = new ArrayList<>(objs.size());
            for (UserContact contact : objs) {
                if (isCollaborator(contact)) {
                    collaborators.put(contact.getId(), contact);
                    created.add(contact);
                }
            }
            Log.d(TAG, "Contacts created, collaborators created={}", CollectionUtil.toString(created));
            notifyCreated(created);
        }

        @Override
        public void onUpdated(Collection<UserContact> objs) {
            List<UserContact> created = new ArrayList<>(objs.size());
            List<UserContact> updated = new ArrayList<>(objs.size());
            List<UserContact> deleted = new ArrayList<>(objs.size());
            for (UserContact contact : objs) {
                // Qualification is compared with current membership: a known collaborator that
                // still qualifies is updated, one that no longer qualifies is removed and deleted,
                // and a new one that qualifies is added and created.
                boolean isCollaborator = isCollaborator(contact);
                if (hasCollaborator(contact)) {
                    if (isCollaborator) {
                        updated.add(contact);
                    } else {
                        collaborators.remove(contact.getId());
                        deleted.add(contact);
                    }
                } else {
                    if (isCollaborator) {
                        collaborators.put(contact.getId(), contact);
                        created.add(contact);
                    }
                }
            }
            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    CollectionUtil.toString(created),
                    CollectionUtil.toString(updated),
                    CollectionUtil.toString(deleted));
            // The three batches go out separately in this order, and the notify helpers skip any
            // batch that is empty.
            notifyCreated(created);
            notifyUpdated(updated);
            notifyDeleted(deleted);
        }

        @Override
        public void onDeleted(Collection<UserContact> objs) {
            List<UserContact> deleted = new ArrayList<>(objs.size());
            for (UserContact contact : objs) {
                // remove returns the instance held in the map, so contacts that were never
                // collaborators give null and are left out of the batch.
                UserContact collaborator = collaborators.remove(contact.getId());
                if (collaborator != null) {
                    deleted.add(collaborator);
                }
            }
            Log.d(TAG, "Contacts deleted, collaborators deleted={}", CollectionUtil.toString(deleted));
            notifyDeleted(deleted);
        }
    };
    /**
     * A relation for a user disqualifies that contact, so a new relation removes a collaborator
     * and a deleted relation may add it back.
     */
    private final MXObjectsListener2<UserRelation> relationListener = new MXObjectsListener2<UserRelation>() {
        @Override
        public void onInit(Collection<UserRelation> objs) {

        }

        @Override
        public void onCreated(Collection<UserRelation> objs) {
            List<UserContact> deleted = new ArrayList<>(objs.size());
            for (UserRelation relation : objs) {
                // Relations carry only a user id, so the contact is looked up in contactCache, and
                // relations whose user has no cached contact are skipped.
                UserContact contact = contactCache.getContact(relation.getUserId());
                if (contact == null) {
                    continue;
                }
                UserContact collaborator = collaborators.remove(contact.getId());
                if (collaborator != null) {
                    deleted.add(contact);
                }
            }

            Log.d(TAG, "Relations created, collaborators deleted={}", CollectionUtil.toString(deleted));
            notifyDeleted(deleted);
        }

        @Override
        public void onUpdated(Collection<UserRelation> objs) {

        }

        @Override
        public void onDeleted(Collection<UserRelation> objs) {
            List<UserContact> created = new ArrayList<>(objs.size());
            for (UserRelation relation : objs) {
                UserContact contact = contactCache.getContact(relation.getUserId());
                if (contact == null) {
                    continue;
                }
                // The containsKey check keeps a contact already in the map from being stored and
                // reported as created a second time.
                if (isCollaborator(contact) && !collaborators.containsKey(contact.getId())) {
                    collaborators.put(contact.getId(), contact);
                    created.add(contact);
                }
            }

            Log.d(TAG, "Relations deleted, collaborators created={}", CollectionUtil.toString(created));
            notifyCreated(created);
        }
    };

    /**
     * init() runs here, so the cache is subscribed and filled as soon as it is built, and
     * release() is the only way to undo those subscriptions.
     */
    CollaboratorCache(@NonNull UserRelationRepository relationCache, @NonNull UserContactRepository contactCache) {
        this.contactCache = contactCache;
        this.relationCache = relationCache;
        init();
    }

    private void notifyCreated(Collection<UserContact> objs) {
        if (CollectionUtil.isEmpty(objs)) {
            return;
        }

        // Loops over a copy of the set so a listener can add or remove listeners during its
        // callback, and each listener gets its own copy of the batch.
        for (MXObjectsListener2<UserContact> listener : new ArrayList<>(listeners)) {
            listener.onCreated(new ArrayList<>(objs));
        }
    }

    private void notifyDeleted(Collection<UserContact> objs) {
        if (CollectionUtil.isEmpty(objs)) {
            return;
        }

        for (MXObjectsListener2<UserContact> listener : new ArrayList<>(listeners)) {
            listener.onDeleted(new ArrayList<>(objs));
        }
    }

    private void notifyUpdated(Collection<UserContact> objs) {
        if (CollectionUtil.isEmpty(objs)) {
            return;
        }

        for (MXObjectsListener2<UserContact> listener : new ArrayList<>(listeners)) {
            listener.onUpdated(new ArrayList<>(objs));
        }
    }

    // A contact without a relation is a collaborator when either side is an external user.
    private boolean isCollaborator(@NonNull UserContact contact) {
        // The relation check comes first, so a contact with a relation never qualifies, whatever
        // its external flag.
        if (relationCache.getRelation(contact.getUserId()) != null) {
            return false;
        }

        // The current user is read from the profile singleton on every call, so the answer follows
        // any change to that user's external flag.
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isExternalUser()
                || contact.isExternalUser();
    }

    private void init() {
        // Both listeners are attached before the contacts are read below.
        contactCache.subscribe(contactListener);
        relationCache.subscribe(relationListener);

        // Contacts that fail isCollaborator are not stored.
        Collection<UserContact> contacts = contactCache.retrieve();
        for (UserContact contact : contacts) {
            if (isCollaborator(contact)) {
                collaborators.put(contact.getId(), contact);
            }
        }
        initialized = true;
    }

    void release() {
        // Unsubscribes in the reverse order of init() and then destroys contactCache; init() is
        // called only from the constructor, so a released instance is not filled again.
        relationCache.unsubscribe(relationListener);
        contactCache.unsubscribe(contactListener);
        contactCache.destroy();
        collaborators.clear();
        listeners.clear();
        initialized = false;
    }

    @Nullable
    UserContact getCollaborator(@NonNull String userId) {
        // Resolves the user id to a contact, then the contact id to a map entry; a user with no
        // cached contact gives null even if an entry was stored earlier.
        UserContact contact = contactCache.getContact(userId);
        if (contact == null) {
            return null;
        }

        return collaborators.get(contact.getId());
    }

    /**
     * Uses getUserId, so any UserObject that has a user id can be checked.
     */
    boolean hasCollaborator(@NonNull UserObject collaborator) {
        return getCollaborator(collaborator.getUserId()) != null;
    }

    List<UserContact> getCollaborators() {
        // Returns a copy, so changing the list does not change the map.
        return new ArrayList<>(collaborators.values());
    }

    void addListener(@Nullable MXObjectsListener2<UserContact> listener) {
        if (listener == null) {
            return;
        }

        // add returns false for a listener that is already registered, so the repeat call returns
        // without another onInit.
        if (!listeners.add(listener)) {
            return;
        }

        // initialized is false only after release(), so a listener added then gets no onInit.
        if (initialized) {
            listener.onInit(new ArrayList<>(collaborators.values()));
        }
    }

    void removeListener(@Nullable MXObjectsListener2<UserContact> listener) {
        // Removing a listener that is not registered has no effect.
        listeners.remove(listener);
    }
}
