package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyProfileInteractorImplTest {

    @Test
    public void profileFieldsAndTagsReadBack() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "edsger@example.com", "Edsger", "Dijkstra", "goto");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        Outcome<Void> updated = new Outcome<>();
        profile.updateUserInfo(null, "E.W.", "Dijkstra", "Professor", "555-0100", null, updated);
        profile.updateUserProfilePicture("/p/1.png", "/p/2.png", "/p/4.png", new Outcome<>());
        profile.updateUserSignature("EWD", 2, new Outcome<>());

        Me me = profile.getCurrentUser();
        assertEquals("done", updated.result);
        assertEquals("E.W.", me.getFirstName());
        assertEquals("Professor", me.getJobTitle());
        assertEquals("555-0100", me.getPhoneNum());
        assertEquals("/p/2.png", me.getPicture2x());
        assertEquals("EWD", me.getSignature());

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
        profile.changePassword("mergesort", "null-reference", wrong);
        Outcome<Void> right = new Outcome<>();
        profile.changePassword("quicksort", "null-reference", right);
        assertEquals("error 401", wrong.result);
        assertEquals("done", right.result);

        profile.logout(new Outcome<>());
        new LoginInteractorImpl().loginWithEmail("tony@example.com", "null-reference", new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
    }
}
