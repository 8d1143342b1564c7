/*
 * Checks that signing out and back in through the interactors is reported to a user-state listener
 * on MEPCoreManager, and that the manager then hands out a different GroupManager instance.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MEPCoreManagerTest {

    @Test
    public void signingOutAndInAgainRebuildsTheManagers() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "robin@example.com", "Robin", "Milner", "ml");
        MEPCoreManager core = MEPCoreManager.getInstance();
        List<MxBinderSdk.UserState> heard = new ArrayList<>();
        // Registered after the first sign-in, so only the two later transitions are recorded.
        core.registerUserStateChangedListener((state, errCode) -> heard.add(state));
        // Kept so its identity can be compared after the re-login.
        GroupManager before = core.getGroupManager();

        MyProfileInteractorImpl.getInstance().logout(ExampleApp.print("sign out"));
        new LoginInteractorImpl().loginWithEmail("robin@example.com", "ml", ExampleApp.print("sign in"));

        // Exactly NONE followed by ONLINE: the listener heard no other state.
        assertEquals(List.of(MxBinderSdk.UserState.NONE, MxBinderSdk.UserState.ONLINE), heard);
        assertNotSame(before, core.getGroupManager());
    }
}
