/*
 * Robolectric tests for MemberProfileInteractorImpl bound to a relation created through
 * UserRelationInteractorImpl. The first test checks that shared binders list only the conversation
 * with the profiled member. The second checks that removing a contact shrinks the subscribed
 * relation list, fires the delete callback, and answers a repeated removal with 404.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberProfileInteractorImplTest {

    @Test
    public void anotherMembersProfileListsOnlyTheBindersSharedWithThem() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "dennis@example.com", "Dennis", "Ritchie", "unix");
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("brian.k@example.com", "Brian", "Kernighan", "awk", "UTC", new Outcome<>());
        login.register("doug@example.com", "Doug", "McIlroy", "pipes", "UTC", new Outcome<>());
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        // Initialised without a callback; this test needs only the relations returned by
        // createRelation.
        relations.init(sdk, null);
        Outcome<UserRelation> brian = new Outcome<>();
        relations.createRelation("brian.k@example.com", null, brian);
        Outcome<UserRelation> doug = new Outcome<>();
        relations.createRelation("doug@example.com", null, doug);

        MemberProfileInteractorImpl profile = new MemberProfileInteractorImpl();
        // The profile is bound to Brian; a conversation with Doug is also started through it, yet
        // only Brian's conversation should count as shared.
        profile.init(sdk, brian.value);
        Outcome<UserBinder> chat = new Outcome<>();
        profile.startConversation(brian.value, chat);
        profile.startConversation(doug.value, new Outcome<>());
        Outcome<List<UserBinder>> shared = new Outcome<>();
        profile.fetchSharedBinders(shared);

        assertEquals(1, shared.value.size());
        assertEquals(chat.value.getId(), shared.value.get(0).getId());
    }

    @Test
    public void aRemovedContactLeavesTheRelationList() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "grace.m@example.com", "Grace", "Murray", "mark1");
        List<UserRelation> deleted = new ArrayList<>();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, new UserRelationInteractor.OnUserRelationCallback() {
            public void onRelationsCreated(List<UserRelation> list) {
            }

            public void onRelationsUpdated(List<UserRelation> list) {
            }

            public void onRelationsDeleted(List<UserRelation> list) {
                deleted.addAll(list);
            }
        });
        Outcome<Collection<UserRelation>> listed = new Outcome<>();
        // The collection this delivers is expected to track later changes, rising to one entry
        // after the create below and dropping to zero after the removal.
        relations.subscribe(listed);
        Outcome<UserRelation> howard = new Outcome<>();
        relations.createRelation("howard.a@example.com", null, howard);
        assertEquals(1, listed.value.size());

        MemberProfileInteractorImpl profile = new MemberProfileInteractorImpl();
        profile.init(sdk, howard.value);
        Outcome<UserObject> removed = new Outcome<>();
        profile.removeContact(removed);
        Outcome<UserObject> again = new Outcome<>();
        // Removing the same contact a second time finds no relation and answers 404.
        profile.removeContact(again);

        assertEquals("done", removed.result);
        assertEquals(0, listed.value.size());
        // The delete callback reports the removed relation, which has the same id as the one
        // created for Howard.
        assertEquals(howard.value.getId(), deleted.get(0).getId());
        assertEquals("error 404", again.result);
    }
}
