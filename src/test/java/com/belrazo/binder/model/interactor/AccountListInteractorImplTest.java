/*
 * Robolectric tests of the account list interactor against a local server. Each test signs in one
 * user and registers a second one, whose account is then added, looked up, read and deleted. The
 * first test adds by password and also reads the org logo and logs out; the second adds by a sent
 * verification code and queries status. Outcome records what each callback reported, as a value
 * and a result string such as done or error 401.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountListInteractorImplTest {

    private static Account.AccountInfo info(String email, String pass) {
        Account.AccountInfo info = new Account.AccountInfo();
        // All accounts use the localhost domain, which also forms the host of the logo URL checked
        // below.
        info.domain = "localhost";
        info.email = email;
        info.pass = pass;
        return info;
    }

    @Test
    public void anAddedAccountIsListedLoggedOutAndDeleted() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "niklaus@example.com", "Niklaus", "Wirth", "pascal");
        new LoginInteractorImpl().register("kristen@example.com", "Kristen", "Nygaard", "simula", "UTC", new Outcome<>());
        AccountListInteractorImpl accounts = new AccountListInteractorImpl();

        Outcome<Account> wrong = new Outcome<>();
        accounts.addAccount(info("kristen@example.com", "algol"), wrong);
        Outcome<Account> added = new Outcome<>();
        accounts.addAccount(info("kristen@example.com", "simula"), added);
        // A wrong password fails with 401 and leaves no account behind to block the right one.
        assertEquals("error 401", wrong.result);

        Account account = accounts.getAccountById(added.value.getObjectId());
        assertEquals("kristen@example.com", account.getEmail());
        // The account found by id is logged in and is the same one found by user id.
        assertEquals(Account.State.LOGGED_IN, account.getState());
        assertEquals(account, accounts.getAccountByUserId(account.getUserId()));
        // The added account is not the signed-in user.
        assertFalse(account.isMyself());
        // Her org's colored logos: the rectangular one is not the square one.
        CoreServer.getInstance().put(account.getObjectId(), "", new JSONObject().put("org_id", "org-logos"));
        CoreServer.getInstance().put("org-logos", "", new JSONObject().put("group_tags", new JSONObject()
                .put("Main_Color_Square_Logo", "square.png").put("Main_Color_Rectangle_Logo_Left", "/rect.png").toString()));
        assertEquals("https://localhost/rect.png", account.getColorRectLogoUrl());

        accounts.logoutAccount(account, false, new Outcome<>());
        // Logging out changes the state of the account object that the caller holds.
        assertEquals(Account.State.LOGGED_OUT, account.getState());
        Outcome<Void> deleted = new Outcome<>();
        accounts.deleteAccount(account, deleted);
        assertEquals("done", deleted.result);
        // A deleted account is no longer found by id.
        assertNull(accounts.getAccountById(account.getObjectId()));
    }

    @Test
    public void anAccountAddedWithTheCodeSentReadsItsStatus() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "john.backus@ibm.example", "John", "Backus", "fortran");
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("peter.naur@dk.example", "Peter", "Naur", "algol60", "UTC", new Outcome<>());
        // Asks the server to send a code; lastSent then reads that code back by address.
        login.fetchGlobalVerificationCode(null, "peter.naur@dk.example", null, new Outcome<>());
        AccountListInteractorImpl accounts = new AccountListInteractorImpl();

        Outcome<Account> wrong = new Outcome<>();
        accounts.addAccountWithVerificationCode("localhost", "peter.naur@dk.example", null, "not-the-code", wrong);
        Outcome<Account> added = new Outcome<>();
        accounts.addAccountWithVerificationCode("localhost", "peter.naur@dk.example", null,
                LoginInteractorImplTest.lastSent("peter.naur@dk.example", "code"), added);
        // A wrong code fails with 400, while the right one adds the account.
        assertEquals("error 400", wrong.result);

        Outcome<Void> status = new Outcome<>();
        added.value.queryStatus(status);
        assertEquals("done", status.result);
        // The status query fills in the name given at registration.
        assertEquals("Peter Naur", added.value.getName());
        accounts.deleteAccount(added.value, new Outcome<>());
        Outcome<Void> gone = new Outcome<>();
        added.value.queryStatus(gone);
        // Once the account is deleted, the same query fails with 404.
        assertEquals("error 404", gone.result);
    }
}
