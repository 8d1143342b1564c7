package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.belrazo.core.MEPCoreManager;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginInteractorImplTest {

    /** Records the outcome of a callback: "done" or the error code. */
    public static class Outcome<T> implements Interactor.Callback<T> {
        public String result;
        public T value;

        @Override
        public void onCompleted(T response) {
            value = response;
            result = "done";
        }

        @Override
        public void onError(int errorCode, String message) {
            result = "error " + errorCode;
        }
    }

    @Test
    public void signInBringsTheUserOnlineAndBuildsTheManagers() {
        Application app = RuntimeEnvironment.getApplication();
        MxBinderSdk sdk = ExampleApp.signIn(app, "alan@example.com", "Alan", "Turing", "enigma");

        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        assertNotNull(MEPCoreManager.getInstance().getGroupManager());
        assertNotNull(MEPCoreManager.getInstance().getConversationManager());
        assertEquals("Alan Turing", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

        Outcome<Void> signedOut = new Outcome<>();
        MyProfileInteractorImpl.getInstance().logout(signedOut);
        assertEquals("done", signedOut.result);
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("barbara@example.com", "Barbara", "Liskov", "clu", "UTC", new Outcome<>());
        Outcome<Void> signedIn = new Outcome<>();

        login.loginWithEmail("barbara@example.com", "wrong", signedIn);

        assertEquals("error 401", signedIn.result);
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());
    }
}
