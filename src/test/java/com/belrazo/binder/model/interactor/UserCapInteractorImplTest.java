/*
 * Checks that the caps interactor keeps the signed-in user's caps apart from those of a binder's
 * or meet's owner. Each test stores a different max_meet_users cap on CoreServer for two accounts
 * and has the second account use something the first owns. It then fetches through the
 * getInstance() singleton and reads each cap kind with getValue.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.belrazo.binder.model.entity.UserBinder;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserCapInteractorImplTest {

    @Test
    public void capsOfMeAndOfABindersOwnerReadBackAfterAFetch() throws Exception {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "cap.owner@example.com", "Cap", "Owner", "pw");
        // Distinct values, 100 for the owner and 4 for the guest, make it plain whose caps each
        // read returns.
        CoreServer.getInstance().put(sdk.getUserId(), "", new JSONObject()
                .put("user_cap", new JSONObject().put("max_meet_users", 100)));
        Outcome<UserBinder> binder = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Capped", binder);
        // Only the board id is kept; the guest then signs in and asks for the owner's caps by that
        // id.
        String boardId = binder.value.getBinderId();
        sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "cap.guest@example.com", "Cap", "Guest", "pw");
        CoreServer.getInstance().put(sdk.getUserId(), "", new JSONObject()
                .put("user_cap", new JSONObject().put("max_meet_users", 4)));
        UserCapInteractorImpl caps = UserCapInteractorImpl.getInstance();
        int mine = UserCapInteractor.USER_CAP_TYPE_MYSELF;
        int owner = UserCapInteractor.USER_CAP_TYPE_MEET_OWNER;

        // fetchUserCap fills the signed-in guest's caps and fetchSessionOwnerCap those of the
        // board's creator, so the two kinds read back 4 and 100.
        caps.fetchUserCap(new Outcome<>());
        caps.fetchSessionOwnerCap(boardId, null, true, new Outcome<>());

        assertEquals(4, caps.getValue(mine, "max_meet_users", -1));
        assertEquals(100, caps.getValue(owner, "max_meet_users", -1));
    }

    @Test
    public void aMeetsOwnerCapsAreItsOwnersNotAnInvitees() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The invitee is known to the server before the meet's owner.
        MxBinderSdk sdk = ExampleApp.signIn(app, "meet.guest@example.com", "Meet", "Guest", "pw");
        CoreServer.getInstance().put(sdk.getUserId(), "", new JSONObject()
                .put("user_cap", new JSONObject().put("max_meet_users", 4)));
        sdk = ExampleApp.signIn(app, "meet.host@example.com", "Meet", "Host", "pw");
        CoreServer.getInstance().put(sdk.getUserId(), "", new JSONObject()
                .put("user_cap", new JSONObject().put("max_meet_users", 100)));
        Outcome<UserBinder> meet = new Outcome<>();
        new UserMeetsInteractorImpl().scheduleMeet("Caps", 3600000L, 7200000L, "UTC", meet);
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(List.of("meet.guest@example.com"));
        // The guest is invited by email, and the meet's session key is kept for the fetch after
        // the guest signs back in.
        new UserMeetsInteractorImpl().inviteToMeet(meet.value, "Caps", invitees, new Outcome<>());
        String meetKey = meet.value.getSessionKey();
        ExampleApp.signIn(app, "meet.guest@example.com", "Meet", "Guest", "pw");

        // This overload takes the session key only; the read expects the host's 100, not the
        // signed-in guest's 4.
        UserCapInteractorImpl.getInstance().fetchSessionOwnerCap(meetKey, new Outcome<>());

        assertEquals(100, UserCapInteractorImpl.getInstance().getValue(UserCapInteractor.USER_CAP_TYPE_MEET_OWNER, "max_meet_users", -1));
    }
}
