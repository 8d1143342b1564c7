/*
 * Tests sign-in, registration and account management through LoginInteractorImpl and the profile
 * singleton against the SDK started by ExampleApp. Each test checks the SDK's user state after a
 * step, and reads codes and tokens that the server "sent" from its outbox through lastSent.
 * Outcome records a callback's result as "done" or "error <code>" and is shared with the other
 * interactor tests. jwt builds unsigned test tokens whose payload is the given claims. The calls
 * complete before they return, so every assertion reads an Outcome directly after the call.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LoginInteractorImplTest {

    /** Records the outcome of a callback: "done" or the error code. */
    public static class Outcome<T> implements Interactor.Callback<T> {
        /**
         * Overwritten on every callback, so with a shared Outcome it reflects only the latest
         * call.
         */
        public String result;
        /**
         * Set only on success; an error leaves it at its earlier value, which is null for a new
         * Outcome.
         */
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
        // signIn returns the started SDK after signing in, so its state is already ONLINE.
        MxBinderSdk sdk = ExampleApp.signIn(app, "alan@example.com", "Alan", "Turing", "enigma");

        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        assertNotNull(MEPCoreManager.getInstance().getGroupManager());
        assertNotNull(MEPCoreManager.getInstance().getConversationManager());
        assertEquals("Alan Turing", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());

        Outcome<Void> signedOut = new Outcome<>();
        MyProfileInteractorImpl.getInstance().logout(signedOut);
        assertEquals("done", signedOut.result);
        // Logging out through the profile returns the SDK to NONE.
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // Starts the SDK without signing in, so the state begins at NONE.
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("barbara@example.com", "Barbara", "Liskov", "clu", "UTC", new Outcome<>());
        Outcome<Void> signedIn = new Outcome<>();

        login.loginWithEmail("barbara@example.com", "wrong", signedIn);

        // A wrong password is refused with 401 and leaves the state at NONE.
        assertEquals("error 401", signedIn.result);
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());
    }

    /** What the server last mailed or texted to the address under the key (e.g. the code). */
    public static String lastSent(String address, String key) {
        CoreServer server = CoreServer.getInstance();
        String value = null;
        // Scans every outbox mail and keeps the last match in the order items returns, so a newer
        // code replaces an older one. Returns null when no mail to the address has the key.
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
        // The wrong code is refused with 400. The right code is then accepted, so a failed attempt
        // does not use up the code.
        login.verifyEmailCode("ken.thompson@bell-labs.example", "not-the-code", wrong);
        Outcome<Void> right = new Outcome<>();
        login.verifyEmailCode("ken.thompson@bell-labs.example", code, right);
        assertEquals("error 400", wrong.result);
        assertEquals("done", right.result);

        Outcome<String> registered = new Outcome<>();
        // The registration result is a value that loginWithAccessToken accepts, and it signs the
        // new user in.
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
        // Resets the password to c-lang with the code mailed by sendLocalEmailCode.
        login.resetPassword(null, "dennis.ritchie@bell-labs.example", false, lastSent("dennis.ritchie@bell-labs.example", "code"), "c-lang", new Outcome<>());
        // The other way: a link with a token, used once.
        login.sendPasswordResetLink("dennis.ritchie@bell-labs.example", new Outcome<>());
        // Reads the token from the newest reset mail, because lastSent keeps the last match.
        String token = lastSent("dennis.ritchie@bell-labs.example", "token");
        Outcome<Void> reset = new Outcome<>();
        login.resetPassword(null, token, "b-lang", reset);
        Outcome<Void> again = new Outcome<>();
        login.resetPassword(null, token, "a-lang", again);
        assertEquals("done", reset.result);
        // The link token works once; reusing it fails with 404, so the password stays b-lang.
        assertEquals("error 404", again.result);

        Outcome<Void> old = new Outcome<>();
        login.loginWithEmail("dennis.ritchie@bell-labs.example", "c-lang", old);
        // c-lang was replaced by the link reset and is refused with 401; b-lang signs in.
        assertEquals("error 401", old.result);
        login.loginWithEmail("dennis.ritchie@bell-labs.example", "b-lang", new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
    }

    /** A JWT as a sign-in service hands it out, with the claims as its payload. */
    private static String jwt(String claims) {
        // Three dot-separated segments, where only the middle one varies. The claims are
        // base64url-encoded without padding, as JWT segments require, and the outer segments are
        // fixed.
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    @Test
    public void aGoogleJwtRegistersAndSignsInTheAccountItNames() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        String jwt = jwt("{\"email\":\"grace.hopper@navy.example\",\"given_name\":\"Grace\",\"family_name\":\"Hopper\"}");
        LoginInteractorImpl login = new LoginInteractorImpl();
        Outcome<String> registered = new Outcome<>();
        // The account is created from the JWT's claims; registered.value is only checked to be
        // non-null.
        login.registerWithGoogleJWT(null, true, null, null, null, null, "cobol", jwt, false, null, registered);
        Outcome<String> notAJwt = new Outcome<>();
        // A plain string that is not three-part JWT is refused with 400 for the Apple variant.
        login.registerWithAppleJWT(null, true, null, null, null, null, "cobol", "grace", false, null, notAJwt);
        assertNotNull(registered.value);
        assertEquals("error 400", notAJwt.result);

        // Signs in with the same JWT. The email claim selects the account, and the given and
        // family names form its name.
        login.loginWithGoogleJWT(jwt, new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        assertEquals("grace.hopper@navy.example", MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
        assertEquals("Grace Hopper", MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }

    @Test
    public void outsideServiceTokensSignInTheirOwnAccountsAndAnAccessTokenItsUser() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        LoginInteractorImpl login = new LoginInteractorImpl();
        // Each service gets a different token, and the loop logs out after each sign-in so the
        // next one starts from NONE.
        List<Consumer<Outcome<Void>>> services = Arrays.asList(
                o -> login.loginWithFacebookToken("facebook-token", o),
                o -> login.loginWithGoogleToken("google-token", o),
                o -> login.loginWithWeibo("weibo-7", "weibo-token", o),
                o -> login.loginWithQQ("qq-7", "qq-token", "qq-key", o));
        Set<String> users = new HashSet<>();
        for (Consumer<Outcome<Void>> service : services) {
            service.accept(new Outcome<>());
            assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
            users.add(sdk.getUserId());
            MyProfileInteractorImpl.getInstance().logout(new Outcome<>());
        }
        // Four distinct user ids show that each service token signed in its own account.
        assertEquals(4, users.size());
        Outcome<Void> empty = new Outcome<>();
        login.loginWithGoogleToken("", empty);
        // An empty token is refused with 401.
        assertEquals("error 401", empty.result);

        // The same token signs in the same account again, which can then hand out an access token.
        login.loginWithFacebookToken("facebook-token", new Outcome<>());
        String facebookUser = sdk.getUserId();
        assertTrue(users.contains(facebookUser));
        Outcome<String> token = new Outcome<>();
        // Generates an access token for the signed-in user; the test then signs in by user id with
        // it after logging out.
        MyProfileInteractorImpl.generateAccessToken(token);
        MyProfileInteractorImpl.getInstance().logout(new Outcome<>());
        Outcome<Void> madeUp = new Outcome<>();
        login.loginWithUserId(facebookUser, "made-up-token", madeUp);
        // A token that was never issued is refused with 401; the generated one signs the same user
        // back in.
        assertEquals("error 401", madeUp.result);
        login.loginWithUserId(facebookUser, token.value, new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
        assertEquals(facebookUser, sdk.getUserId());
    }

    @Test
    public void afterAChangeOfEmailOnlyTheNewEmailSignsIn() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "frances.allen@ibm.example", "Frances", "Allen", "ptran");
        // After the email changes, the old address is refused with 401 and the new one signs in
        // with the unchanged password.
        MyProfileInteractorImpl.getInstance().updateUserEmail("fran.allen@ibm.example", new Outcome<>());
        MyProfileInteractorImpl.getInstance().logout(new Outcome<>());
        LoginInteractorImpl login = new LoginInteractorImpl();
        Outcome<Void> old = new Outcome<>();
        login.loginWithEmail("frances.allen@ibm.example", "ptran", old);
        assertEquals("error 401", old.result);
        login.loginWithEmail("fran.allen@ibm.example", "ptran", new Outcome<>());
        assertEquals(MxBinderSdk.UserState.ONLINE, sdk.getUserState());
    }

    @Test
    public void anAccountDeletedWithTheCodeSentCannotSignIn() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "doug.mcilroy@bell-labs.example", "Doug", "McIlroy", "pipes");
        LoginInteractorImpl login = new LoginInteractorImpl();
        // Sends a code to the account's email, which lastSent reads back below.
        login.fetchGlobalVerificationCode(null, "doug.mcilroy@bell-labs.example", null, new Outcome<>());
        Outcome<Void> wrong = new Outcome<>();
        login.deleteMyAccount("doug.mcilroy@bell-labs.example", null, "not-the-code", wrong);
        Outcome<Void> deleted = new Outcome<>();
        login.deleteMyAccount("doug.mcilroy@bell-labs.example", null, lastSent("doug.mcilroy@bell-labs.example", "code"), deleted);
        assertEquals("error 400", wrong.result);
        assertEquals("done", deleted.result);
        // A successful deletion also signs the user out, leaving the SDK at NONE; the old password
        // is then refused with 401.
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());

        Outcome<Void> signedIn = new Outcome<>();
        login.loginWithEmail("doug.mcilroy@bell-labs.example", "pipes", signedIn);
        assertEquals("error 401", signedIn.result);
    }

    @Test
    public void theOrgOfAnAccountAndTheSiteSsoAreLookedUp() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "alan.kay@parc.example", "Alan", "Kay", "dynabook");
        // Creating an org makes the user part of it; its id is what the lookups below must return.
        MyProfileInteractorImpl.getInstance().createOrg("Xerox PARC", "pro", new Outcome<>());
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        // The site's administrator has set up one identity provider for both roles.
        CoreServer.getInstance().add("parc.example", "idps", new JSONObject().put("idp_name", "PARC SSO")
                .put("idp_id", "idp-1").put("idp_roles", new JSONArray().put("ROLE_TYPE_NORMAL").put("ROLE_TYPE_LOCAL")));
        LoginInteractorImpl login = new LoginInteractorImpl();

        login.fetchGlobalVerificationCode(null, "alan.kay@parc.example", null, new Outcome<>());
        Outcome<List<String>> byCode = new Outcome<>();
        // Finds the orgs for the email using the code just mailed. The JWT lookup names the same
        // email and gets the same single org.
        login.lookUpOrgsByEmailOrPhoneNumber(null, "alan.kay@parc.example", null,
                lastSent("alan.kay@parc.example", "code"), null, byCode);
        Outcome<List<String>> byJwt = new Outcome<>();
        login.lookupOrgDomainWithGoogleJWT(null, jwt("{\"email\":\"alan.kay@parc.example\"}"), null, byJwt);
        Outcome<SsoOption> sso = new Outcome<>();
        login.retrieveSsoOptions("parc.example", sso);
        assertEquals(Arrays.asList(orgId), byCode.value);
        assertEquals(Arrays.asList(orgId), byJwt.value);
        // The single provider has both roles, so both the internal and the client provider id
        // resolve to it.
        assertEquals("idp-1", sso.value.internalIdpId);
        assertEquals("idp-1", sso.value.clientIdpId);
    }
}
