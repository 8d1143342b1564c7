/*
 * Declares asynchronous operations on one member's profile; each one returns its result through an
 * Interactor Callback typed to what it yields: a list of binders, an integer status, the member or
 * a binder.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;

import java.util.List;

/**
 * Interactor for the profile of another member.
 */
public interface MemberProfileInteractor extends Interactor {

    void init(MxBinderSdk sdk, UserObject userObject);

    void cleanup();

    void fetchSharedBinders(Callback<List<UserBinder>> callback);

    void lookupEmailStatus(Callback<Integer> callback);

    void removeContact(Callback<UserObject> callback);

    void startConversation(UserObject user, Callback<UserBinder> callback);
}
