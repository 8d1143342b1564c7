package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.belrazo.core.MEPCoreManager;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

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

    /** What the server last mailed or texted to the address under the key (e.g. the code). */
    public static String lastSent(String address, String key) {
        CoreServer server = CoreServer.getInstance();
        String value = null;
        for (String id : server.items("outbox", "mails")) {
            JSONObject mail = server.get("outbox", id);
            if (address.equals(mail.optString("to")) && mail.has(key)) {
                value = mail.optString(key);
            }
        }
        return value;
    }

    @Test
    public void onlyTheVerificationCodeSentRegistersTheUser() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.verifyEmail("ken.thompson@bell-labs.example", new Outcome<>());
        String code = lastSent("ken.thompson@bell-labs.example", "code");
        Outcome<Void> wrong = new Outcome<>();
        login.verifyEmailCode("ken.thompson@bell-labs.example", "not-the-code", wrong);
        Outcome<Void> right = new Outcome<>();
        login.verifyEmailCode("ken.thompson@bell-labs.example", code, right);
        assertEquals("error 400", wrong.result);
        assertEquals("done", right.result);

        Outcome<String> registered = new Outcome<>();
        login.registerWithVerificationCode(null, true, "ken.thompson@bell-labs.example", null, null, "Ken", "Thompson", null,
                "unix", code, "email", false, null, registered);
        login.loginWithAccessToken(registered.value, new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        assertEquals("Ken Thompson", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }

    @Test
    public void aPasswordResetChangesThePasswordLoginChecks() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("dennis.ritchie@bell-labs.example", "Dennis", "Ritchie", "pdp11", "UTC", new Outcome<>());
        login.sendLocalEmailCode(null, null, "dennis.ritchie@bell-labs.example", null, 2, new Outcome<>());
        login.resetPassword(null, "dennis.ritchie@bell-labs.example", false, lastSent("dennis.ritchie@bell-labs.example", "code"), "c-lang", new Outcome<>());
        // The other way: a link with a token, used once.
        login.sendPasswordResetLink("dennis.ritchie@bell-labs.example", new Outcome<>());
        String token = lastSent("dennis.ritchie@bell-labs.example", "token");
        Outcome<Void> reset = new Outcome<>();
        login.resetPassword(null, token, "b-lang", reset);
        Outcome<Void> again = new Outcome<>();
        login.resetPassword(null, token, "a-lang", again);
        assertEquals("done", reset.result);
        assertEquals("error 404", again.result);

        Outcome<Void> old = new Outcome<>();
        login.loginWithEmail("dennis.ritchie@bell-labs.example", "c-lang", old);
        assertEquals("error 401", old.result);
        login.loginWithEmail("dennis.ritchie@bell-labs.example", "b-lang", new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
    }

    @Test
    public void aGoogleJwtRegistersAndSignsInTheAccountItNames() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        String payload = "{\"email\":\"grace.hopper@navy.example\",\"given_name\":\"Grace\",\"family_name\":\"Hopper\"}";
        String jwt = "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
        LoginInteractorImpl login = new LoginInteractorImpl();
        Outcome<String> registered = new Outcome<>();
        login.registerWithGoogleJWT(null, true, null, null, null, null, "cobol", jwt, false, null, registered);
        Outcome<String> notAJwt = new Outcome<>();
        login.registerWithAppleJWT(null, true, null, null, null, null, "cobol", "grace", false, null, notAJwt);
        assertNotNull(registered.value);
        assertEquals("error 400", notAJwt.result);

        login.loginWithGoogleJWT(jwt, new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        assertEquals("grace.hopper@navy.example", MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
        assertEquals("Grace Hopper", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }
}
