/*
 * Tests BinderInteractorImpl using the sign-in and binder-creation helpers of
 * UserBindersInteractorImplTest. Each test signs in one or more users, creates a binder, and loads
 * it through the load helper. It then drives renames, membership, tags, view tokens, the waiting
 * room and invitations. Events implements both the binder and the tag callbacks and records what
 * it hears, so tests can assert the order of notifications as well as the entity state.
 * UserBindersInteractorImplTest.leave runs after every test.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BinderInteractorImplTest {

    /** Records what the board subscription reports. */
    static class Events implements BinderInteractor.OnBinderCallback, BinderInteractor.OnBinderTagCallback {
        /**
         * Ordered labels of callbacks, compared whole in the rename test, so every callback that
         * adds a label here affects that comparison.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Mirrors membership: created members are appended and deleted ones removed, while updates
         * leave it unchanged.
         */
        final List<BinderMember> members = new ArrayList<>();
        /**
         * Only tag creations are collected; a tag update adds a label to seen instead, and tag
         * deletions are ignored.
         */
        final List<BinderTag> tags = new ArrayList<>();

        public void onBinderLoadSuccess(boolean upTodate) {
            seen.add("loaded " + upTodate);
        }

        public void onBinderUpdated() {
            seen.add("updated");
        }

        public void onBinderDeleted() {
            seen.add("deleted");
        }

        public void onBinderMemberTyping(BinderMember member, long timestamp) {
            seen.add("typing " + member.getUserId());
        }

        public void onBinderMembersCreated(List<BinderMember> list) {
            seen.add("members created");
            members.addAll(list);
        }

        public void onBinderMembersUpdated(List<BinderMember> list) {
            seen.add("members updated");
        }

        public void onBinderMembersDeleted(List<BinderMember> list) {
            seen.add("members deleted");
            members.removeAll(list);
        }

        public void onBinderTagsCreated(List<BinderTag> list) {
            tags.addAll(list);
        }

        public void onBinderTagsUpdated(List<BinderTag> list) {
            seen.add("tags updated");
        }

        public void onBinderTagsDeleted(List<BinderTag> list) {
        }
    }

    /**
     * Builds an interactor on an empty BinderObject, registers events as both binder and tag
     * callback, and loads the given user binder, failing the test unless the state is UPTODATE;
     * this load is what puts "loaded true" first in seen.
     */
    static BinderInteractorImpl load(UserBinder userBinder, Events events) {
        BinderInteractorImpl binder = new BinderInteractorImpl(new BinderObject());
        binder.init(events, events);
        Outcome<Constants.BinderState> loaded = new Outcome<>();
        binder.load(userBinder, loaded);
        assertEquals(Constants.BinderState.UPTODATE, loaded.value);
        return binder;
    }

    @After
    public void signOut() {
        UserBindersInteractorImplTest.leave();
    }

    @Test
    public void aLoadedBinderIsRenamedDescribedAndDeletedWithItsEvents() {
        // signIn returns the user id, used later to check the owner and the typing label.
        String me = UserBindersInteractorImplTest.signIn("bi-load@example.com");
        UserBinder userBinder = UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Draft");
        Events events = new Events();
        BinderInteractorImpl binder = load(userBinder, events);
        assertTrue(binder.isLoadSuccess());
        assertEquals("Draft", binder.getBinder().getName());

        // These outcomes are discarded; success is judged from the entity fields and the recorded
        // events instead.
        binder.renameBinder("Final", new Outcome<>());
        binder.updateDescription("the plan", new Outcome<>());
        binder.sendTypingIndication(new Outcome<>());
        assertEquals("Final", binder.getBinder().getName());
        // The rename reaches the UserBinder passed to load, the loaded binder, and the
        // interactor's own user binder.
        assertEquals("Final", userBinder.getName());
        assertEquals("Final", binder.getUserBinder().getName());
        assertEquals("the plan", binder.getBinder().getDescription());
        assertEquals(me, binder.getBinder().getOwner().getUserId());

        Outcome<Void> deleted = new Outcome<>();
        binder.deleteBinder(deleted);
        assertEquals("done", deleted.result);
        // Trace of seen: the load adds "loaded true", the rename and the description each add
        // "updated", the typing indication adds "typing" plus this user's id, and the deletion
        // adds "deleted".
        assertEquals(List.of("loaded true", "updated", "updated", "typing " + me, "deleted"), events.seen);

        Outcome<Constants.BinderState> again = new Outcome<>();
        // Once the binder is deleted, loading its id on a fresh interactor fails with error 404.
        new BinderInteractorImpl(new BinderObject()).load(userBinder.getBinderId(), again);
        assertEquals("error 404", again.result);
        Outcome<Constants.BinderState> none = new Outcome<>();
        // A null BinderObject with an empty id is refused the same way, with error 404 and no
        // exception.
        new BinderInteractorImpl(null).load("", none);
        assertEquals("error 404", none.result);
    }

    @Test
    public void membersAreInvitedChangedAndRemoved() {
        String bob = UserBindersInteractorImplTest.signIn("bi-bob@example.com");
        // The later sign-in stays in effect, so the binder belongs to this user, and bob exists
        // only as someone to invite.
        String me = UserBindersInteractorImplTest.signIn("bi-ann@example.com");
        Events events = new Events();
        BinderInteractorImpl binder = load(UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Team"), events);
        Outcome<List<BinderMember>> members = new Outcome<>();
        binder.subscribeMembers(members);
        // Right after creation the owner is the only member.
        assertEquals(1, members.value.size());
        assertTrue(members.value.get(0).isOwner());

        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(bob));
        Outcome<Void> invited = new Outcome<>();
        // Bob's membership arrives through onBinderMembersCreated, which is how events.members
        // holds him at index 0.
        binder.inviteMembers(invitees, 200, "welcome", true, false, false, invited);
        assertEquals("done", invited.result);
        BinderMember member = events.members.get(0);
        assertEquals(bob, member.getUserId());
        // getMembers(true) now counts the owner and bob, giving 2.
        assertEquals(2, binder.getBinder().getMembers(true).size());

        binder.changeMemberRole(member, 300, new Outcome<>());
        // Ownership moves to bob, while the previous owner stays a member, as the null check
        // shows.
        binder.setMemberAsOwner(member, new Outcome<>());
        assertTrue(member.isOwner());
        assertEquals(bob, binder.getBinder().getOwner().getUserId());
        assertFalse(binder.getBinder().getMember(me) == null);

        binder.removeMember(member, new Outcome<>());
        // Only onBinderMembersDeleted removes from the mirror, so its being empty shows the
        // removal was reported; the member count drops back to 1.
        assertTrue(events.members.isEmpty());
        assertEquals(1, binder.getBinder().getMembers(true).size());
        // Some call in this test reported a members update; the test does not pin down which one.
        assertTrue(events.seen.contains("members updated"));

        Outcome<Void> unknown = new Outcome<>();
        // Removing a member who is already gone fails with error 404.
        binder.removeMember(member, unknown);
        assertEquals("error 404", unknown.result);
    }

    @Test
    public void tagsViewTokensAndTheWaitingRoomReadBack() {
        UserBindersInteractorImplTest.signIn("bi-tags@example.com");
        Events events = new Events();
        BinderInteractorImpl binder = load(UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Tagged"), events);
        binder.subscribeTags(new Outcome<>());
        Map<String, String> tags = new HashMap<>();
        tags.put("stage", "draft");
        // The entry with an empty name is skipped, so only "stage" becomes a tag.
        tags.put("", "skipped");
        binder.createTags(tags, new Outcome<>());
        assertEquals(1, events.tags.size());
        BinderTag tag = events.tags.get(0);
        assertEquals("stage", tag.getName());
        assertEquals("draft", tag.getValue());
        binder.createUniqueTags(Collections.singletonMap("stage", "final"), new Outcome<>());
        // createUniqueTags with an existing name changes the value of the tag already held instead
        // of adding a second one: the same object now reads "final", and retrieveTags still
        // returns one tag.
        assertEquals("final", tag.getValue());
        assertEquals(1, binder.retrieveTags().size());
        assertTrue(events.seen.contains("tags updated"));

        Outcome<com.belrazo.binder.model.entity.BinderViewToken> token = new Outcome<>();
        binder.createViewToken(true, true, token);
        // The token delivered to the Outcome is the only one retrieveViewTokens returns.
        assertEquals(Collections.singletonList(token.value), binder.retrieveViewTokens());

        String room = binder.getBinder().getObjectId();
        // The binder's own object id serves as the room id for creating the guest, subscribing,
        // leaving and fetching.
        binder.createWaitingRoomUser(room, "Guest", "guest@example.com", new Outcome<>());
        Outcome<List<SessionRoster>> waiting = new Outcome<>();
        binder.subscribeWaitingRoomUsers(waiting);
        assertEquals(1, waiting.value.size());
        Outcome<Void> approved = new Outcome<>();
        binder.setWaitingRoomUserStatus(waiting.value.get(0), Constants.WaitingStatus.approved, approved);
        assertEquals("done", approved.result);
        binder.leaveWaitingRoom(room, new Outcome<>());
        Outcome<List<SessionRoster>> left = new Outcome<>();
        binder.fetchWaitingRoomUsers(room, left);
        // After leaveWaitingRoom, the fetch for the same room yields an empty, non-null list.
        assertTrue(left.value.isEmpty());
    }

    @Test
    public void inviteesByEmailJoinSeeThemselvesAndMuteTheirOwnView() {
        UserBindersInteractorImplTest.signIn("bi-eve@example.com");
        String ann = UserBindersInteractorImplTest.signIn("bi-dan@example.com");
        UserBinder userBinder = UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Shared");
        BinderInteractorImpl binder = load(userBinder, new Events());
        InviteesVO unknown = new InviteesVO();
        unknown.setUniqueIds(Collections.singletonList("no-such-id"));
        Outcome<Void> refused = new Outcome<>();
        // This overload takes one flag fewer than the call in the member test; an unknown unique
        // id fails the whole invite with error 404.
        binder.inviteMembers(unknown, 200, null, true, false, refused);
        assertEquals("error 404", refused.result);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(List.of("bi-eve@example.com", "guest@example.org"));
        Outcome<Void> invited = new Outcome<>();
        binder.inviteMembers(invitees, 200, null, true, false, invited);
        assertEquals("done", invited.result);
        assertEquals(3, binder.getBinder().getMembers().size());
        assertEquals(3, userBinder.getMemberCount());
        assertTrue(binder.getBinder().getMembers().stream().anyMatch(m -> "guest@example.org".equals(m.getEmail())));

        // Switching the session to eve makes the next listing show her binders.
        String eve = UserBindersInteractorImplTest.signIn("bi-eve@example.com");
        Outcome<Collection<UserBinder>> list = new Outcome<>();
        new UserBindersInteractorImpl().retrieveBinders(false, list);
        UserBinder evesView = list.value.iterator().next();
        // The binder listed for her is the shared one, where she is a member but not the owner.
        assertFalse(evesView.isOwner());
        BinderInteractorImpl evesBinder = load(evesView, new Events());
        assertEquals(eve, evesBinder.getBinder().getMyselfInBinder().getUserId());
        evesBinder.mute(true, new Outcome<>());
        // Muting sets her own view's notification level to 20, and unmuting sets it back to 0.
        assertEquals(20, evesView.getNotificationLevel());
        evesBinder.mute(false, new Outcome<>());
        assertEquals(0, evesView.getNotificationLevel());

        UserBindersInteractorImplTest.signIn("bi-dan@example.com");
        // Back in the first session, a fresh BinderObject for the same id resolves "myself" to
        // ann's id, so it follows the session rather than the object that was loaded.
        assertEquals(ann, new BinderObject(userBinder.getBinderId()).getMyselfInBinder().getUserId());
    }
}
