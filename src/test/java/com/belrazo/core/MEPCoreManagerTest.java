/*
 * Checks that signing out and back in rebuilds MEPCoreManager's managers. A public team found
 * before sign-out is no longer found through the old contact manager, the registered user-state
 * listener hears NONE and then ONLINE, and getGroupManager returns a new instance.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MEPCoreManagerTest {

    @Test
    public void signingOutAndInAgainRebuildsTheManagers() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "robin@example.com", "Robin", "Milner", "ml");
        MyProfileInteractorImpl.getInstance().createOrg("Edinburgh", "pro", ExampleApp.print("org"));
        // add returns the new team item's id, which the searches below look up.
        String team = CoreServer.getInstance().add(MyProfileInteractorImpl.getInstance().getOrgId(), "org_public_teams", new JSONObject());
        MEPCoreManager core = MEPCoreManager.getInstance();
        // reInit runs after the org and its team exist, and the search then finds exactly one
        // team.
        core.reInit();
        MEPContactManager contacts = core.getMEPContactManager();
        assertEquals(1, contacts.searchPublicTeams(List.of(team)).size());
        List<MxBinderSdk.UserState> heard = new ArrayList<>();
        // The listener is registered once on the core and still hears both state changes across
        // the sign-out and sign-in.
        core.registerUserStateChangedListener((state, errCode) -> heard.add(state));
        GroupManager before = core.getGroupManager();

        MyProfileInteractorImpl.getInstance().logout(ExampleApp.print("sign out"));
        // This searches through the contact manager taken before the sign-out.
        assertTrue("the signed-out user's teams are let go", contacts.searchPublicTeams(List.of(team)).isEmpty());
        new LoginInteractorImpl().loginWithEmail("robin@example.com", "ml", ExampleApp.print("sign in"));

        assertEquals(List.of(MxBinderSdk.UserState.NONE, MxBinderSdk.UserState.ONLINE), heard);
        assertNotSame(before, core.getGroupManager());
    }
}
