/*
 * Checks the profile interactor singleton against the in-process CoreServer, one fresh sign-in per
 * test. It covers profile fields, tags, password change, the personal meet room, org invitations
 * and invitation tokens, bot listing, aliases and profile records. Each test signs in through
 * ExampleApp before calling MyProfileInteractorImpl.getInstance(), and takes the instance again
 * after every later sign-in. Results arrive in Outcome objects: result holds "done" or an "error
 * NNN" string, and value holds the delivered value. Assertions follow the calls directly, so they
 * rely on each callback having fired before the call returns.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android application object that ExampleApp.signIn and startSdk are
 * given.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileInteractorImplTest {

    @Test
    public void profileFieldsAndTagsReadBack() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "edsger@example.com", "Edsger", "Dijkstra", "goto");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> updated = new Outcome<>();
        // Only the outcome of this update is kept and checked. The first and last arguments are
        // left null, and the first name "E.W." replaces "Edsger" from the sign-in.
        profile.updateUserInfo(null, "E.W.", "Dijkstra", "Professor", "555-0100", null, updated);
        // Of the three paths, the second is read back as getPicture2x, so the assertion pins that
        // argument position to the 2x picture.
        profile.updateUserProfilePicture("/p/1.png", "/p/2.png", "/p/4.png", new Outcome<>());
        profile.updateUserSignature("EWD", 2, new Outcome<>());

        // The current user is read once, after all three updates, so every field assertion below
        // checks the combined result.
        Me me = profile.getCurrentUser();
        assertEquals("done", updated.result);
        assertEquals("E.W.", me.getFirstName());
        assertEquals("Professor", me.getJobTitle());
        assertEquals("555-0100", me.getPhoneNum());
        assertEquals("/p/2.png", me.getPicture2x());
        assertEquals("EWD", me.getSignature());

        // The tag is looked up again with getTag after each step, because update and delete take
        // the tag object and the stored value changes. The value goes from "dark" to "light", then
        // to null once the tag is deleted.
        profile.createUserTag("theme", "dark", new Outcome<>());
        assertEquals("dark", profile.getTag("theme").getValue());
        profile.updateUserTag(profile.getTag("theme"), "light", new Outcome<>());
        assertEquals("light", profile.getTag("theme").getValue());
        profile.deleteUserTag(profile.getTag("theme"), new Outcome<>());
        assertNull(profile.getTag("theme"));
    }

    @Test
    public void aPasswordChangesOnlyWithTheOldOne() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "tony@example.com", "Tony", "Hoare", "quicksort");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> wrong = new Outcome<>();
        // The wrong attempt runs first on purpose. If it had changed the password despite its 401,
        // the right attempt, which still names "quicksort" as the old password, would fail.
        profile.changePassword("mergesort", "null-reference", wrong);
        Outcome<Void> right = new Outcome<>();
        profile.changePassword("quicksort", "null-reference", right);
        assertEquals("error 401", wrong.result);
        assertEquals("done", right.result);

        // Logging out and back in with the new password proves the change was stored. The sdk
        // returned by signIn is the one whose state reaches ONLINE.
        profile.logout(new Outcome<>());
        new LoginInteractorImpl().loginWithEmail("tony@example.com", "null-reference", new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
    }

    @Test
    public void thePersonalRoomIsCreatedSubscribedAndRecognised() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "butler@example.com", "Butler", "Lampson", "alto");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        List<BinderObject> updated = new ArrayList<>();
        // The callback is registered before the room is created, so the room's creation is heard,
        // exactly once.
        profile.addMyProfileCallback(new MyProfileInteractor.OnMyProfileCallback() {
            @Override
            public void onMeetRoomUpdated(BinderObject room) {
                updated.add(room);
            }
        });
        Outcome<String> meetKey = new Outcome<>();
        // The outcome comes before the room name in this call. The meet key arrives in
        // meetKey.value.
        profile.createPersonalRoom(meetKey, "Office hours");

        assertEquals(meetKey.value, profile.getPersonalRoom().getSessionKey());
        assertEquals(1, updated.size());
        Outcome<BinderObject> room = new Outcome<>();
        // Looking up the room's own key returns the same binder the callback reported, while an
        // unknown key gives "error 404".
        profile.checkIsMeetRoom(meetKey.value, room);
        assertEquals(updated.get(0).getId(), room.value.getId());
        Outcome<BinderObject> other = new Outcome<>();
        profile.checkIsMeetRoom("meet-0", other);
        assertEquals("error 404", other.result);
    }

    @Test
    public void anOrgInvitationIsAcceptedOrDeclined() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "chuck@example.com", "Chuck", "Thacker", "alto2");
        LoginInteractorImpl login = new LoginInteractorImpl();
        // These two accounts are the ones signed in below to accept and to decline the invitation.
        login.register("alan.k@example.com", "Alan", "Kay", "smalltalk", "UTC", new Outcome<>());
        login.register("bob.t@example.com", "Bob", "Taylor", "arpanet", "UTC", new Outcome<>());
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("PARC", "pro", new Outcome<>());
        // The org id is captured while Chuck is signed in, because the invitees act on this id
        // after their own sign-ins.
        String orgId = profile.getOrgId();
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Arrays.asList("alan.k@example.com", "bob.t@example.com"));
        Outcome<Void> invited = new Outcome<>();
        profile.inviteOrgMembers(invitees, invited);
        assertEquals("done", invited.result);

        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "alan.k@example.com", "Alan", "Kay", "smalltalk");
        profile = MyProfileInteractorImpl.getInstance();
        // Before accepting, Alan's profile shows a pending org invitation. After accepting, the
        // flag is cleared and his org id and membership match Chuck's org.
        assertTrue(profile.getCurrentUser().isOrgInvited());
        profile.acceptOrgInvitation(orgId, new Outcome<>());
        assertEquals(orgId, profile.getOrgId());
        assertTrue(profile.isOrgMember());
        assertFalse(profile.getCurrentUser().isOrgInvited());

        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "bob.t@example.com", "Bob", "Taylor", "arpanet");
        profile = MyProfileInteractorImpl.getInstance();
        // After Bob declines, the invitation is gone, so a later accept fails with 404 and the
        // invited flag stays off.
        profile.declineOrgInvitation(orgId, new Outcome<>());
        Outcome<Void> late = new Outcome<>();
        profile.acceptOrgInvitation(orgId, late);
        assertEquals("error 404", late.result);
        assertFalse(profile.getCurrentUser().isOrgInvited());
    }

    @Test
    public void disabledAgentsAreLeftOutOfTheBots() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "marvin@example.com", "Marvin", "Minsky", "snarc");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("AI Lab", "pro", new Outcome<>());
        // The org's administrator has set up a chat agent, a disabled one, and a disabled plain bot.
        CoreServer server = CoreServer.getInstance();
        String orgId = profile.getOrgId();
        // server.add writes a record straight into the org's bot list and returns its id. The
        // three records differ only in sub_type 10 and is_disabled.
        String agent = server.add(orgId, "group_bot_users", new JSONObject().put("user_type", 100).put("sub_type", 10));
        server.add(orgId, "group_bot_users", new JSONObject().put("user_type", 100).put("sub_type", 10).put("is_disabled", true));
        String bot = server.add(orgId, "group_bot_users", new JSONObject().put("user_type", 100).put("is_disabled", true));

        Outcome<List<BizGroupMember>> bots = new Outcome<>();
        profile.fetchAllBots(true, bots);
        // Two of the three records are returned: the enabled one with sub_type 10 and the disabled
        // one without a sub_type. Only the disabled record with sub_type 10 is dropped, and the
        // rest keep insertion order.
        assertEquals(2, bots.value.size());
        assertEquals(agent, bots.value.get(0).getId());
        assertEquals(bot, bots.value.get(1).getId());
    }

    @Test
    public void theOrgOwnerAndWhoJoinsByItsInvitationTokenAreMembers() {
        MxBinderSdk owner = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "ivan.sutherland@utah.example", "Ivan", "Sutherland", "sketchpad");
        List<String> orgsHeard = new ArrayList<>();
        // The listener records only the org name. Creating the org must fire it exactly once, with
        // "Evans and Sutherland".
        owner.setOnUserOrgStateListener((id, name) -> orgsHeard.add(name));
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Evans and Sutherland", "pro", new Outcome<>());
        String orgId = profile.getOrgId();
        assertTrue(profile.isOrgMember());
        assertEquals(Arrays.asList("Evans and Sutherland"), orgsHeard);
        Outcome<String> token = new Outcome<>();
        profile.createInviteToken(token);
        Outcome<BizGroupMember> org = new Outcome<>();
        // The static decoder takes the token with a null first argument. It resolves the token
        // back to the org whose object id was just created.
        MyProfileInteractorImpl.decodeInvitationToken(null, token.value, org);
        assertEquals(orgId, org.value.getObjectId());

        // startSdk gives an SDK with nobody signed in, so Jim can register and log in from
        // scratch.
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        LoginInteractorImpl login = new LoginInteractorImpl();
        Outcome<String> registered = new Outcome<>();
        // The invitation token goes in as the registration code. The value delivered is the access
        // token that the next line logs in with.
        login.registerInternalUserWithCode(null, "jim.clark@utah.example", false, "graphics", null, "Jim", "Clark", null,
                token.value, null, registered);
        login.loginWithAccessToken(registered.value, new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        // The instance is taken again after Jim's login, so the org id and membership read here
        // are Jim's.
        profile = MyProfileInteractorImpl.getInstance();
        assertEquals(orgId, profile.getOrgId());
        assertTrue(profile.isOrgMember());
    }

    @Test
    public void aPersonalRoomIsFoundByTheOrgAndMemberAliases() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "fran.allen@ibm.example", "Fran", "Allen", "ptran");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("IBM Research", "pro", new Outcome<>());
        // The org's administrator has given it an alias.
        CoreServer.getInstance().put(profile.getOrgId(), "", new JSONObject().put("alias", "ibm-research"));
        profile.setOrgUserAlias("fran", new Outcome<>());
        Outcome<String> meetKey = new Outcome<>();
        profile.createPersonalRoom(meetKey, "Compilers");

        assertEquals("fran", profile.getOrgUserAlias());
        Outcome<MyProfileInteractor.PersonalRoomData> room = new Outcome<>();
        // The room is found by the org alias plus the member alias set above. Any other member
        // alias, such as "john", gives 404.
        profile.fetchPersonalRoom("ibm-research", "fran", room);
        assertEquals(meetKey.value, room.value.meetKey);
        Outcome<MyProfileInteractor.PersonalRoomData> none = new Outcome<>();
        profile.fetchPersonalRoom("ibm-research", "john", none);
        assertEquals("error 404", none.result);
    }

    @Test
    public void profileRecordsReadBackAndWhatIsSentIsKept() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "radia.perlman@dec.example", "Radia", "Perlman", "spanning-tree");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.saveMeetAvailabilityData(new JSONObject().put("monday", "9-17"), new Outcome<>());
        profile.updateActionAccessTime();
        profile.setWorkspaceReminderEnabled(false, new Outcome<>());
        // Requesting a code stores what was sent to that phone. lastSent reads it back under
        // "code" for the second update.
        new LoginInteractorImpl().fetchGlobalVerificationCode(null, null, "555-0714", new Outcome<>());
        Outcome<Void> wrong = new Outcome<>();
        // A wrong code fails with 400. The later update with the real code is what sets the phone
        // number asserted below.
        profile.updateUserPhone("555-0714", "not-the-code", wrong);
        profile.updateUserPhone("555-0714", LoginInteractorImplTest.lastSent("555-0714", "code"), new Outcome<>());
        Outcome<Void> sent = new Outcome<>();
        profile.sendFeedback("Routing", "Link state", "Radia", "radia.perlman@dec.example", null, null, sent);

        Me me = profile.getCurrentUser();
        assertEquals("error 400", wrong.result);
        assertEquals("555-0714", me.getPhoneNum());
        // Availability is stored as a JSON string, so it is parsed again to read the "monday"
        // entry.
        assertEquals("9-17", new JSONObject(me.getMeetingRequestAvailabilityTime()).getString("monday"));
        // A positive value shows that updateActionAccessTime recorded something. The exact value
        // is not checked.
        assertTrue(me.getActionItemAccessTime() > 0);
        // Disabling the workspace reminder reads back as isWorkspaceReminderOff being true, the
        // reverse sense of the setter.
        assertTrue(me.isWorkspaceReminderOff());
        assertEquals("done", sent.result);
        CoreServer server = CoreServer.getInstance();
        List<String> feedback = server.items("support", "feedback");
        // The last listed feedback item is taken as the one just sent, and its message must be the
        // second sendFeedback argument.
        assertEquals("Link state", server.get("support", feedback.get(feedback.size() - 1)).getString("message"));
    }
}
