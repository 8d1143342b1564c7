package com.belrazo.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the current user's existing chat with another user: a 1:1 conversation between two users
 * on the same side, or a relation binder between an internal user and an external client. The
 * search runs over the binders in the user binder repository and pages in more of the timeline
 * until a match is found or no page is left.
 */
public final class ConversationManager {
    private static final String TAG = "ConversationManager";

    private final UserBinderRepository binderRepository;
    private volatile boolean released = false;

    /**
     * Service-request and ACD binders are told apart by their own binder flags, so the two
     * managers are not consulted here; they are only built before this one.
     */
    ConversationManager(@NonNull UserBinderRepository binderRepository, SRManager srManager,
                        ACDManager acdManager, Context context) {
        this.binderRepository = binderRepository;
    }

    /**
     * Stops queries in progress from paging in further timeline pages; they complete with what
     * was found so far.
     */
    void release() {
        released = true;
    }

    /**
     * True for a relation binder that belongs to the current user: an internal user owns it, an
     * external client is a member of it.
     */
    public static boolean isMyRelationConversation(@NonNull UserBinder binder) {
        return binder.isRelation()
                && RelationManager.isMyRelationConversation(binder.getInnerBinder());
    }

    /**
     * A relation chat when exactly one of the two users is external, otherwise a 1:1
     * conversation.
     */
    @NonNull
    public static ConversationType getSuggestedConversationType(@NonNull UserObject user) {
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return me.isExternalUser() != user.isExternalUser()
                ? ConversationType.RELATION : ConversationType.DIRECT;
    }

    /**
     * Completes with the existing chat of the given type with userId, or with null when there is
     * none. A failure to load the next timeline page is reported through onError.
     */
    public void queryMyRelationConversation(@NonNull String userId, @NonNull ConversationType type,
                                            @NonNull Interactor.Callback<UserBinder> callback) {
        UserBinder binder = findConversation(userId, type);
        if (binder != null || released || !binderRepository.hasMorePages()) {
            Log.d(TAG, "queryMyRelationConversation: userId={}, type={}, binder={}",
                    userId, type, binder);
            callback.onCompleted(binder);
            return;
        }

        final int knownCount = binderRepository.retrieve().size();
        binderRepository.retrieveNextPage(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // A page that adds nothing would be asked for again and again, so the search
                // ends there.
                if (binderRepository.retrieve().size() == knownCount) {
                    callback.onCompleted(findConversation(userId, type));
                } else {
                    queryMyRelationConversation(userId, type, callback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "queryMyRelationConversation: paging failed, code={}, msg={}",
                        errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }

    @Nullable
    private UserBinder findConversation(@NonNull String userId, @NonNull ConversationType type) {
        if (type == ConversationType.RELATION) {
            // Answered from the cache within the call; binders not loaded yet are left out.
            Collection<UserBinder> binders = binderRepository
                    .findRelationBinders(Collections.singletonList(userId)).get(userId);
            if (binders != null) {
                for (UserBinder binder : binders) {
                    if (isMyRelationConversation(binder)) {
                        return binder;
                    }
                }
            }
            return null;
        }

        // A local board not synced yet is left out: it is the chat that a sync asks about.
        for (UserBinder binder : binderRepository.retrieve()) {
            if (binder.isConversation() && !binder.getInnerBinder().isLocal()
                    && isDirectConversationWith(binder, userId)) {
                return binder;
            }
        }
        return null;
    }

    /**
     * True when the binder's members are the current user and userId, and no one else.
     */
    private static boolean isDirectConversationWith(@NonNull UserBinder binder,
                                                    @NonNull String userId) {
        boolean found = false;
        List<BinderMember> members = binder.getInnerBinder().getMembers();
        for (BinderMember member : members) {
            if (userId.equals(member.getUserId())) {
                found = true;
            } else if (!member.isMyself()) {
                return false;
            }
        }
        return found;
    }

    public enum ConversationType {
        /**
         * A 1:1 conversation.
         */
        DIRECT,
        /**
         * A relation binder between an internal user and a client.
         */
        RELATION
    }
}
