/*
 * Checks the user-binder interactor through fresh sign-ins. signIn and leave sign a user in and
 * out, and Changes records the create, update and delete pushes. Each test reads both those pushes
 * and the collection handed back by a subscribe or retrieve call. One test follows a binder
 * through flags, duplication and deletion, one passes an invitation between two accounts, and one
 * covers ownership and temporary boards. The @After hook signs out so the next test starts with
 * nobody logged in.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.example.ExampleApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserBindersInteractorImplTest {

    /** Records the timeline pushes. */
    static class Changes implements UserBindersInteractor.OnUserBinderCallback {
        /**
         * Each list keeps every binder pushed to its callback in arrival order, so tests can check
         * both counts and identity.
         */
        final List<UserBinder> created = new ArrayList<>();
        final List<UserBinder> updated = new ArrayList<>();
        final List<UserBinder> deleted = new ArrayList<>();

        public void onUserBindersCreated(List<UserBinder> binders) {
            created.addAll(binders);
        }

        public void onUserBindersUpdated(List<UserBinder> binders) {
            updated.addAll(binders);
        }

        public void onUserBindersDeleted(List<UserBinder> binders) {
            deleted.addAll(binders);
        }
    }

    /** Signs in afresh: signs the previous user out and drops the profile singleton, which outlives it. */
    public static String signIn(String email) {
        leave();
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), email, "First", "Last", "pw");
        return SdkFactory.getBinderSdk().getUserId();
    }

    @After
    public void signOut() {
        leave();
    }

    public static void leave() {
        // Logs out only when an SDK exists and reports a signed-in user, so calling it with nobody
        // signed in does nothing; logout runs before release.
        if (SdkFactory.getBinderSdk() != null && SdkFactory.getBinderSdk().isLoggedIn()) {
            MyProfileInteractorImpl.getInstance().logout(null);
            MyProfileInteractorImpl.getInstance().release();
        }
    }

    /**
     * Fails the test unless creation reports done, then returns the created binder.
     */
    public static UserBinder create(UserBindersInteractor binders, String name) {
        Outcome<UserBinder> created = new Outcome<>();
        binders.createBinder(name, created);
        assertEquals("done", created.result);
        return created.value;
    }

    @Test
    public void theBinderListFollowsWhatTheCallsWrite() {
        signIn("ub-list@example.com");
        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        Changes changes = new Changes();
        binders.setOnUserBinderCallback(changes);
        Outcome<Collection<UserBinder>> list = new Outcome<>();
        // The tests read this subscribed collection again after later calls without subscribing
        // anew, so it reflects the creations and deletions that follow.
        binders.subscribe(false, list);
        assertTrue(list.value.isEmpty());

        UserBinder plans = create(binders, "Plans");
        assertEquals("Plans", plans.getName());
        // The callback receives the very instance that createBinder returned.
        assertSame(plans, changes.created.get(0));
        assertTrue(list.value.contains(plans));

        // Favoring, muting and archiving all change the same binder object in place. Muting is
        // expected to give notification level 20, and the first update push is this binder.
        binders.markBinderAsFavorite(plans, true, new Outcome<>());
        binders.mute(plans, true, new Outcome<>());
        binders.markBindersAsArchived(Collections.singletonList(plans.getBinderId()), true, false, false, new Outcome<>());
        assertTrue(plans.isFavorite());
        assertEquals(20, plans.getNotificationLevel());
        assertTrue(plans.isManualArchived());
        assertSame(plans, changes.updated.get(0));

        Outcome<UserBinder> copy = new Outcome<>();
        binders.duplicateBinder(plans, "Plans 2", copy);
        assertEquals("Plans 2", copy.value.getName());
        Outcome<UserBinder> found = new Outcome<>();
        binders.queryBinder(copy.value.getId(), found);
        assertEquals(copy.value.getId(), found.value.getId());

        // After deletion the binder leaves the subscribed collection. created holds 2 entries
        // because the duplicate was pushed as a creation too.
        binders.deleteBinder(plans, new Outcome<>());
        assertSame(plans, changes.deleted.get(0));
        assertFalse(list.value.contains(plans));
        assertEquals(2, changes.created.size());

        Outcome<Collection<OrgPublicBinder>> orgPublic = new Outcome<>();
        binders.subscribeOrgPublicBinders("org-none", orgPublic);
        assertTrue(orgPublic.value.isEmpty());
    }

    @Test
    public void aConversationIsFoundAgainAndAnInvitationIsAcceptedOrDeclined() {
        // bob holds the first account's id. Signing in the second account then makes it the one
        // that starts the chat and creates the binders.
        String bob = signIn("ub-bob@example.com");
        String ann = signIn("ub-ann@example.com");
        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(bob));
        Outcome<UserBinder> chat = new Outcome<>();
        binders.startConversation(invitees, chat);
        Outcome<List<UserBinder>> chats = new Outcome<>();
        // Looking the conversation up again with the same invitees returns exactly the chat just
        // started.
        binders.retrieveConversations(invitees, chats);
        assertEquals(Collections.singletonList(chat.value), chats.value);

        for (String name : new String[]{"Accepted", "Declined"}) {
            UserBinder b = create(binders, name);
            new BinderInteractorImpl(new BinderObject(b.getBinderId()))
                    .inviteMembers(Collections.singletonList(bob), true, true, false, new Outcome<>());
        }

        signIn("ub-bob@example.com");
        binders = new UserBindersInteractorImpl();
        Outcome<Collection<UserBinder>> list = new Outcome<>();
        // The invited account sees three binders: the conversation and the two binders it was
        // invited to.
        binders.retrieveBinders(false, list);
        assertEquals(3, list.value.size());
        for (UserBinder b : list.value) {
            if (b.getName().equals("Accepted")) {
                // An invited, unanswered binder reports status 10, and accepting turns it to 0.
                // After a decline, querying it succeeds with no binder, and accepting it fails
                // with error 404.
                assertEquals(10, b.getStatus());
                binders.acceptBinder(b, new Outcome<>());
                assertEquals(0, b.getStatus());
            } else if (b.getName().equals("Declined")) {
                Outcome<Void> declined = new Outcome<>();
                binders.declineBinder(b, declined);
                assertEquals("done", declined.result);
                Outcome<UserBinder> gone = new Outcome<>();
                binders.queryBinderWithUserId(b.getBinderId(), null, gone);
                assertEquals("done", gone.result);
                assertNull(gone.value);
                Outcome<Void> again = new Outcome<>();
                binders.acceptBinder(b, again);
                assertEquals("error 404", again.result);
            }
        }
    }

    @Test
    public void theCreatorOwnsItsBinderAndATempBinderIsListedOnceConverted() {
        signIn("ub-temp@example.com");
        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        Outcome<Collection<UserBinder>> list = new Outcome<>();
        binders.subscribe(false, list);
        UserBinder own = create(binders, "Own");
        // The creator is the owner and the only member.
        assertTrue(own.isOwner());
        assertEquals(1, own.getMemberCount());

        Outcome<UserBinder> temp = new Outcome<>();
        // A temporary board stays out of the subscribed list until converted. Converting it twice
        // gives error 400, and once it is converted, deleting a temporary board gives error 404.
        binders.createTempBoard(temp);
        assertEquals("done", temp.result);
        assertEquals(1, list.value.size());
        binders.convertTempBinderToNormal(temp.value.getBinderId(), new Outcome<>());
        assertEquals(2, list.value.size());
        Outcome<Void> again = new Outcome<>();
        binders.convertTempBinderToNormal(temp.value.getBinderId(), again);
        assertEquals("error 400", again.result);
        Outcome<Void> none = new Outcome<>();
        binders.deleteTempBoard(none);
        assertEquals("error 404", none.result);
    }
}
