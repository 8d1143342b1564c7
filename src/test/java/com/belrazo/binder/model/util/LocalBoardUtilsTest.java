/*
 * Checks the local-board lifecycle. A board created for a member is not found as an existing
 * direct chat. Syncing turns it into a server chat, or lands on a direct chat that already exists.
 * Only a board that is still local can be deleted. Each sign-in switches the current user, so the
 * earlier users' ids are collected before the last user acts.
 */
package com.belrazo.binder.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.ConversationManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalBoardUtilsTest {

    @Test
    public void aLocalChatSyncsToTheServerAndOnlyAnUnsyncedOneIsDeleted() {
        // Bob, Cy and Dee are signed in only to get their ids. The last sign-in makes Ann the
        // acting user.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "local.bob@example.com", "Bob", "Local", "pw");
        String bob = SdkFactory.getBinderSdk().getUserId();
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "local.cy@example.com", "Cy", "Local", "pw");
        String cy = SdkFactory.getBinderSdk().getUserId();
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "local.dee@example.com", "Dee", "Local", "pw");
        String dee = SdkFactory.getBinderSdk().getUserId();
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "local.ann@example.com", "Ann", "Local", "pw");
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Arrays.asList(bob, cy));
        Outcome<UserBinder> group = new Outcome<>();
        // Two invitees give a group conversation, and its members feed the local board below.
        new UserBindersInteractorImpl().startConversation(invitees, group);
        // a group: no direct chat with its members is there yet
        BinderObject known = new BinderObject(group.value.getBinderId());

        Outcome<String> local = new Outcome<>();
        // The local board is made for the member at index 1 of the group.
        LocalBoardUtils.createLocalBoard(known.getMembers().get(1), local);
        Outcome<UserBinder> found = new Outcome<>();
        MEPCoreManager.getInstance().getConversationManager().queryMyRelationConversation(known.getMembers().get(1).getUserId(),
                ConversationManager.ConversationType.DIRECT, found);
        assertNull("the local board is no existing chat", found.value);
        Outcome<String> synced = new Outcome<>();
        // With no direct chat to land on, the sync returns the local id unchanged. Querying that
        // id then yields a conversation.
        LocalBoardUtils.syncLocalBoard(local.value, synced);
        assertEquals(local.value, synced.value);
        Outcome<UserBinder> chat = new Outcome<>();
        new UserBindersInteractorImpl().queryBinder(synced.value, chat);
        assertTrue(chat.value.isConversation());
        Outcome<Void> gone = new Outcome<>();
        // Deleting after the sync reports "error 404", so this delete no longer reaches a synced
        // board.
        LocalBoardUtils.deleteLocalBoard(synced.value, gone);
        assertEquals("error 404", gone.result);

        // with a direct chat there, the sync lands on it
        Outcome<UserBinder> direct = new Outcome<>();
        // A single invitee gives a direct chat. A local board for its member at index 1 then syncs
        // onto that chat's binder id instead of its own.
        invitees.setUserIds(Arrays.asList(dee));
        new UserBindersInteractorImpl().startConversation(invitees, direct);
        Outcome<String> again = new Outcome<>();
        LocalBoardUtils.createLocalBoard(new BinderObject(direct.value.getBinderId()).getMembers().get(1), again);
        Outcome<String> existing = new Outcome<>();
        LocalBoardUtils.syncLocalBoard(again.value, existing);
        assertEquals(direct.value.getBinderId(), existing.value);

        Outcome<String> inbox = new Outcome<>();
        // An inbox board that was never synced is deleted with "done".
        LocalBoardUtils.createLocalInboxBoard(inbox);
        Outcome<Void> deleted = new Outcome<>();
        LocalBoardUtils.deleteLocalBoard(inbox.value, deleted);
        assertEquals("done", deleted.result);
    }

    @Test
    public void aBoardThatNoQueryFindsIsStillSyncedAndAnswered() {
        // Eve's inbox board is deleted before it is synced, so no query can find it. The test only
        // requires that the sync still answers with a non-null result.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "local.eve@example.com", "Eve", "Local", "pw");
        Outcome<String> inbox = new Outcome<>();
        LocalBoardUtils.createLocalInboxBoard(inbox);
        LocalBoardUtils.deleteLocalBoard(inbox.value, new Outcome<>());
        Outcome<String> synced = new Outcome<>();
        LocalBoardUtils.syncLocalBoard(inbox.value, synced);
        assertNotNull("the caller is answered", synced.result);
    }
}
