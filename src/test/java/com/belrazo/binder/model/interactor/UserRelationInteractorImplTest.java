/*
 * Checks the relation interactor: creating a relation to another account, opening a channel for a
 * relation or for a social client, reinviting, and inviting an internal user of an org. Each test
 * signs in a new account and binds a UserRelationInteractorImpl to its SDK. It then checks what
 * the calls return against what the core manager's relation and contact managers find. Only the
 * first test passes a callback; the others pass null.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.core.MEPCoreManager;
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
public class UserRelationInteractorImplTest {

    @Test
    public void aCreatedRelationIsInTheRelationList() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "donald@example.com", "Donald", "Knuth", "tex");
        // The second account is registered so the relation can be created by its email and show
        // its first name.
        new LoginInteractorImpl().register("leslie@example.com", "Leslie", "Lamport", "paxos", "UTC", new Outcome<>());
        List<UserRelation> created = new ArrayList<>();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        // Only creations are recorded; updates and deletions are ignored here.
        relations.init(sdk, new UserRelationInteractor.OnUserRelationCallback() {
            @Override
            public void onRelationsCreated(List<UserRelation> list) {
                created.addAll(list);
            }

            @Override
            public void onRelationsUpdated(List<UserRelation> list) {
            }

            @Override
            public void onRelationsDeleted(List<UserRelation> list) {
            }
        });
        Outcome<Collection<UserRelation>> listed = new Outcome<>();
        // The subscribed collection starts empty and is read again after the creation without
        // subscribing anew, so it follows later changes.
        relations.subscribe(listed);
        assertEquals(0, listed.value.size());

        Outcome<UserRelation> relation = new Outcome<>();
        relations.createRelation("leslie@example.com", null, relation);

        // The creation is pushed once, carrying the returned relation's id and the registered
        // first name. The subscribed collection holds the very same object.
        assertEquals(1, created.size());
        assertEquals(relation.value.getId(), created.get(0).getId());
        assertEquals("Leslie", created.get(0).getFirstName());
        assertSame(created.get(0), listed.value.iterator().next());
        String userId = created.get(0).getUserId();
        // The relation manager finds the same relation by the other user's id.
        assertEquals(created.get(0).getId(),
                MEPCoreManager.getInstance().getRelationManager().findRelation(userId).getId());
    }

    /** The user binder of the board, as the program queries it. */
    private static UserBinder userBinder(String boardId) {
        Outcome<UserBinder> binder = new Outcome<>();
        new UserBindersInteractorImpl().queryBinder(boardId, binder);
        return binder.value;
    }

    @Test
    public void aRelationChannelIsConfirmedOnceAndResent() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "niklaus@example.com", "Niklaus", "Wirth", "pascal");
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, null);
        Outcome<UserRelation> relation = new Outcome<>();
        relations.createRelation("ken@example.com", null, relation);

        Outcome<String> channel = new Outcome<>();
        // The channel call returns a board id, and the relation manager maps that board back to
        // the relation.
        relations.createBelrazoChannel(relation.value, false, channel);
        UserBinder binder = userBinder(channel.value);
        assertEquals(relation.value.getId(),
                MEPCoreManager.getInstance().getRelationManager().findRelation(binder).getId());

        Outcome<String> resent = new Outcome<>();
        // Resending the invitation returns the same board id as the first call.
        relations.resendInvitationForBelrazoChannel(relation.value, true, false, true, resent);
        assertEquals(channel.value, resent.value);
    }

    @Test
    public void aSocialChannelIsCreatedAndOnlyItsClientReinvited() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "bjarne@example.com", "Bjarne", "Stroustrup", "cfront");
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, null);
        Outcome<String> channel = new Outcome<>();
        // The social type passed here, 20, comes back on the created board, and the channel's
        // client relation carries the first name given.
        relations.createSocialChannel("james@example.com", "James Gosling", "James", "Gosling", "555-0199", null, 20, channel);
        UserBinder binder = userBinder(channel.value);
        assertEquals(20, binder.getSocialType());
        UserRelation client = MEPCoreManager.getInstance().getRelationManager().findRelation(binder);
        assertEquals("James", client.getFirstName());

        Outcome<Void> again = new Outcome<>();
        relations.reInviteSocialChannel(client.getUserId(), null, null, 20, again);
        Outcome<Void> stranger = new Outcome<>();
        // Both reinvites run before either result is checked. The known client's succeeds, while
        // user-0 with an email not registered in this test gets error 404.
        relations.reInviteSocialChannel("user-0", "nobody@example.com", null, 20, stranger);
        assertEquals("done", again.result);
        assertEquals("error 404", stranger.result);
    }

    @Test
    public void anInternalUserIsInvitedByEmailOrPhoneOnly() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "frances@example.com", "Frances", "Allen", "ptran");
        MyProfileInteractorImpl.getInstance().createOrg("Compilers", "pro", new Outcome<>());
        // The core manager is initialised again after the org is created and before the relations
        // interactor is set up.
        MEPCoreManager.getInstance().reInit();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, null);
        Outcome<Void> invited = new Outcome<>();
        relations.inviteInternalUser(null, "John", "Cocke", "john.c@example.com", null, null, false, invited);
        assertEquals("done", invited.result);
        Outcome<BizGroupMember> member = new Outcome<>();
        // The invitee is found by email in the contact manager with the given first name and is
        // still pending.
        MEPCoreManager.getInstance().getMEPContactManager().search("john.c@example.com", member);
        assertEquals("John", member.value.getFirstName());
        assertTrue(member.value.isPending());

        try {
            // An empty email with no phone must throw IllegalArgumentException. The AssertionError
            // is not of that type, so it escapes the catch and fails the test if no exception
            // occurs.
            relations.inviteInternalUser(null, "No", "One", "", null, null, false, new Outcome<>());
            throw new AssertionError("an invitation without email or phone was sent");
        } catch (IllegalArgumentException expected) {
        }
    }
}
