/*
 * Gives one entry point for contact data by building relation, contact, collaborator, org-member
 * and public/user team repositories from a single SDK and org id. Lookups by id go straight to the
 * matching repository. Listing and keyword search branch on whether the current user is external.
 * External users get results built in memory from relations and collaborators and delivered in a
 * single callback. Everyone else is delegated to the org member cache, which pages by offset.
 * Callers can subscribe to relation or collaborator changes, and release must run at teardown.
 */
package com.belrazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MEPContactManager {
    private final UserRelationRepository relationRepository;
    private final UserContactRepository contactRepository;
    private final CollaboratorCache collaboratorRepository;
    private final PublicTeamRepository publicTeamRepository;
    private final UserTeamRepository userTeamRepository;
    private final OrgMemberCache contactPager;
    private final RelationManager relationManager;

    /**
     * A null org id becomes an empty string for both the org member cache and the public team
     * repository. The relation repository is created first because the collaborator cache and the
     * relation manager are both built on that same instance.
     */
    MEPContactManager(@NonNull MxBinderSdk sdk, @Nullable String orgId, ConversationManager conversationManager) {
        this.relationRepository = new UserRelationRepository(sdk);
        this.contactRepository = new UserContactRepository(sdk);
        this.collaboratorRepository = new CollaboratorCache(relationRepository, contactRepository);
        this.relationManager = new RelationManager(conversationManager, relationRepository);
        this.contactPager = new OrgMemberCache(sdk, orgId == null ? "" : orgId);
        this.userTeamRepository = new UserTeamRepository(sdk);
        publicTeamRepository = new PublicTeamRepository(sdk, orgId == null ? "" : orgId);
    }

    /**
     * Case-insensitive substring test over nine fields, returning on the first hit.
     * StringUtils.containsIgnoreCase returns false when either string is null, so missing fields
     * never match. For example, keyword "ann" matches a first name "Joanne". An empty keyword
     * matches any contact with at least one non-null field.
     */
    private static boolean matchesContact(@NonNull String keyword, @NonNull UserObject contact) {
        if (StringUtils.containsIgnoreCase(contact.getFirstName(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getLastName(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getName(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getDisplayId(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getEmail(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getJobTitle(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getPhoneNum(), keyword)) return true;
        if (StringUtils.containsIgnoreCase(contact.getExtPhoneNum(), keyword)) return true;
        return StringUtils.containsIgnoreCase(contact.getWorkPhoneNum(), keyword);
    }

    /**
     * Everything is released or cleared, the team subscriptions included. Objects built on top of
     * the repositories (relation manager, collaborator cache) are torn down before the
     * repositories they were built from.
     */
    void release() {
        publicTeamRepository.destroy();
        userTeamRepository.destroy();
        contactPager.release();
        relationManager.destroy();
        collaboratorRepository.release();
        contactRepository.clearCache();
        relationRepository.clearCache();
    }

    @Nullable
    public UserContact findCollaborator(@NonNull String id) {
        return this.collaboratorRepository.getCollaborator(id);
    }

    @Nullable
    public UserContact findContact(@NonNull String id) {
        return this.contactRepository.getContact(id);
    }

    @Nullable
    public UserRelation findRelation(@NonNull String id) {
        return this.relationRepository.getRelation(id);
    }

    RelationManager getRelationManager() {
        return relationManager;
    }

    public boolean isCollaborator(@NonNull UserObject contact) {
        return this.collaboratorRepository.hasCollaborator(contact);
    }

    public boolean isMyTeam(@NonNull String teamId) {
        return this.userTeamRepository.hasTeam(teamId);
    }

    /**
     * Paging, the active-only filter and team inclusion are all handled by the org member cache;
     * this method adds nothing.
     */
    public void retrieve(@Nullable Filter filter, long offset, boolean onlyActive, boolean includeUserTeams, @NonNull PagingCallback callback) {
        this.contactPager.retrieveContacts(filter, offset, onlyActive, includeUserTeams, callback);
    }

    public void retrieveCache(@Nullable Filter callback, @NonNull PagingCallback pagingCallback) {
        this.contactPager.getCachedUsers(callback, pagingCallback);
    }

    /**
     * For external users, offset and onlyActive are not used. All relations are returned, followed
     * by collaborators when includeUserTeams is set, in one callback with finished false and
     * offset 0. The two lists are concatenated without removing duplicates. Internal users are
     * paged by the org member cache.
     */
    public void retrieveAllClients(long offset, boolean onlyActive, boolean includeUserTeams, @NonNull PagingCallback callback) {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        Me me = myProfileInteractor.getCurrentUser();
        if (me.isExternalUser()) {
            List<UserRelation> all = retrieveUnSortedRelations();
            List<UserObject> contacts = new ArrayList<>(all);
            if (includeUserTeams) {
                contacts.addAll(retrieveUnsortedCollaborators());
            }
            if (callback != null) {
                callback.onSuccess(contacts, false, 0);
            }
        } else {
            this.contactPager.retrieveAllClients(offset, onlyActive, includeUserTeams, callback);
        }
    }

    /**
     * Copies the repository collection into a new list, so callers can reorder or modify the
     * result without touching the repository's own collection.
     */
    public List<UserRelation> retrieveUnSortedRelations() {
        Collection<UserRelation> relations = relationRepository.retrieve();
        return new ArrayList<>(relations);
    }

    public List<UserContact> retrieveUnsortedCollaborators() {
        List<UserContact> collaborators = collaboratorRepository.getCollaborators();
        return new ArrayList<>(collaborators);
    }

    @NonNull
    public List<UserTeam> searchPublicTeams(@NonNull List<String> teamIds) {
        List<UserTeam> retVal = new ArrayList<>(teamIds.size());
        for (String teamId : teamIds) {
            UserTeam userTeam = publicTeamRepository.retrieve(teamId);
            if (userTeam != null) {
                retVal.add(userTeam);
            }
        }
        return retVal;
    }

    /**
     * For external users, matching relations come first and then, if includeUserContacts is set,
     * matching collaborators. The optional filter is applied after that, and the result is sent
     * once with finished false and offset 0. Offset, onlyActive and includePublicTeams are not
     * used in this branch. For internal users, includeUserTeams is not passed on, and the fourth
     * argument to searchContacts is fixed to false.
     */
    public void search(@NonNull String keyword, @Nullable Filter filter, long offset, boolean onlyActive, boolean includeUserTeams, boolean includePublicTeams, boolean includeUserContacts, @NonNull PagingCallback callback) {
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        Me me = myProfileInteractor.getCurrentUser();
        if (me.isExternalUser()) {
            List<UserRelation> all = searchUnsortedRelations(keyword);
            List<UserObject> contacts = new ArrayList<>(all);
            if (includeUserContacts) {
                contacts.addAll(searchUnsortedCollaborators(keyword));
            }
            if (filter != null) {
                // Builds a new list instead of removing in place, so the relative order of the
                // combined results is kept.
                List<UserObject> result = new ArrayList<>(contacts.size());
                for (UserObject contact : contacts) {
                    if (filter.isMatched(contact)) {
                        result.add(contact);
                    }
                }
                contacts = result;
            }
            if (callback != null) {
                callback.onSuccess(contacts, false, 0);
            }
        } else {
            contactPager.searchContacts(keyword, filter, offset, false, onlyActive, includePublicTeams, includeUserContacts, callback);
        }
    }

    /**
     * Wraps a single email in a one-element list for the list search. The caller gets null when
     * nothing is found, otherwise only the first member returned. Errors are passed through
     * unchanged.
     */
    public void search(@NonNull String email, @NonNull Interactor.Callback<BizGroupMember> callback) {
        this.search(Collections.singletonList(email), new Interactor.Callback<List<BizGroupMember>>() {
            @Override
            public void onCompleted(List<BizGroupMember> bizGroupMembers) {
                if (CollectionUtil.isEmpty(bizGroupMembers)) {
                    callback.onCompleted(null);
                } else {
                    callback.onCompleted(bizGroupMembers.get(0));
                }
            }

            @Override
            public void onError(int errCode, String msg) {
                callback.onError(errCode, msg);
            }
        });
    }

    /**
     * The emails are passed as the ids for queryMembersByIds.
     */
    public void search(@NonNull List<String> emails, @NonNull Interactor.Callback<List<BizGroupMember>> callback) {
        contactPager.queryMembersByIds(emails, callback);
    }

    public void fetchInternalTeams(@NonNull String domain, @NonNull Interactor.Callback<BizGroupMember> callback) {
        contactPager.queryInternalTeam(domain, callback);
    }

    /**
     * Applies matchesContact to each collaborator in the order the cache returns them. An empty
     * cache gives an empty list.
     */
    public List<UserContact> searchUnsortedCollaborators(@NonNull String keyword) {
        List<UserContact> all = collaboratorRepository.getCollaborators();
        List<UserContact> results = new ArrayList<>(all.size());
        for (UserContact contact : all) {
            if (matchesContact(keyword, contact)) {
                results.add(contact);
            }
        }
        return results;
    }

    /**
     * Searches a fresh copy from retrieveUnSortedRelations, with the same field matching as the
     * collaborator search.
     */
    public List<UserRelation> searchUnsortedRelations(@NonNull String keyword) {
        List<UserRelation> all = retrieveUnSortedRelations();
        List<UserRelation> results = new ArrayList<>(all.size());
        for (UserRelation contact : all) {
            if (matchesContact(keyword, contact)) {
                results.add(contact);
            }
        }
        return results;
    }

    /**
     * Collaborator listeners are registered on the collaborator cache, and relation listeners on
     * the relation repository. To remove one, pass the same listener instance to the matching
     * unsubscribe method.
     */
    public void subscribeCollaborators(@NonNull MXObjectsListener2<UserContact> listener) {
        this.collaboratorRepository.addListener(listener);
    }

    public void subscribeRelations(@NonNull MXObjectsListener2<UserRelation> listener) {
        this.relationRepository.subscribe(listener);
    }

    public void unsubscribeCollaborators(@NonNull MXObjectsListener2<UserContact> listener) {
        this.collaboratorRepository.removeListener(listener);
    }

    public void unsubscribeRelations(@NonNull MXObjectsListener2<UserRelation> listener) {
        this.relationRepository.unsubscribe(listener);
    }

    /**
     * The in-memory external-user paths in this class always report finished as false and offset
     * as 0.
     */
    public interface PagingCallback {
        void onSuccess(@NonNull List<UserObject> contacts, boolean finished, long offset);

        void onFailure(int code, String msg);
    }

    /**
     * Predicate applied to each contact. In the external-user search branch, only contacts for
     * which it returns true are kept.
     */
    public interface Filter {
        boolean isMatched(@NonNull UserObject user);
    }
}
