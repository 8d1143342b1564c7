/*
 * Exercises the contact manager against the in-process example server. Each test signs a user in
 * through ExampleApp, then seeds members either through interactors or by writing straight to
 * CoreServer. It then reads contacts back through retrieve, search and retrieveCache. Results
 * arrive through the Names callback, which keeps only first names in arrival order, so equality
 * against a list checks membership and order together. Each assertion directly follows its call,
 * so it relies on the callback having fired by the time the call returns.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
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
public class MEPContactManagerTest {

    /** The names of the contacts a paging call reports. */
    private static class Names implements MEPContactManager.PagingCallback {
        /**
         * Filled in callback order. One success may add several names, and a failure adds a string
         * too, so a size check also counts errors.
         */
        final List<String> names = new ArrayList<>();

        @Override
        public void onSuccess(@NonNull List<UserObject> contacts, boolean finished, long offset) {
            for (UserObject contact : contacts) {
                names.add(contact.getFirstName());
            }
        }

        @Override
        public void onFailure(int code, String msg) {
            // Recording the failure as an entry makes an error fail the list assertions instead of
            // passing silently.
            names.add("error " + code);
        }
    }

    @Test
    public void theOrgDirectoryListsAndSearchesMembers() {
        // The user signed in here creates the org just below, so the directory ends up with three
        // members: this owner plus the two invited users.
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "john.m@example.com", "John", "McCarthy", "lisp");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Stanford AI", "pro", new Outcome<>());
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, null);
        // Both invitations go through the interactor as internal users of the new org.
        relations.inviteInternalUser(null, "Raj", "Reddy", "raj@example.com", null, null, false, new Outcome<>());
        relations.inviteInternalUser(null, "Ed", "Feigenbaum", "ed.f@example.com", null, null, false, new Outcome<>());
        // Called after the org and the invitations exist and before the contact manager is taken
        // from MEPCoreManager.
        MEPCoreManager.getInstance().reInit();
        MEPContactManager contacts = MEPCoreManager.getInstance().getMEPContactManager();

        Names all = new Names();
        contacts.retrieve(null, 0, true, true, all);
        // Three entries with no error strings. containsAll is used rather than equals because
        // retrieve's order is not what is checked.
        assertEquals(3, all.names.size());
        assertTrue(all.names.containsAll(List.of("John", "Raj", "Ed")));
        Names found = new Names();
        // The query is an upper-case form of one invitee's last name, and exactly that invitee
        // comes back, so matching ignores case.
        contacts.search("REDDY", null, 0, false, true, true, true, found);
        assertEquals(List.of("Raj"), found.names);
        Names cached = new Names();
        // The predicate runs over cached contacts only. Just one member's first name starts with
        // E, so exactly one name comes back.
        contacts.retrieveCache(user -> user.getFirstName().startsWith("E"), cached);
        assertEquals(List.of("Ed"), cached.names);
    }

    @Test
    public void anExternalUsersContactStopsBeingACollaboratorOnceARelation() throws Exception {
        // This first sign-in only creates the external user and yields her id for the server
        // writes below.
        String clara = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "clara@example.com", "Clara", "Client", "external").getUserId();
        LoginInteractorImpl login = new LoginInteractorImpl();
        // Two more users are registered so the server can resolve them by email.
        login.register("dana@example.com", "Dana", "Developer", "internal", "UTC", new Outcome<>());
        login.register("erin@example.com", "Erin", "Engineer", "internal", "UTC", new Outcome<>());
        CoreServer server = CoreServer.getInstance();
        // The server knows her as a client, and Dana as someone she shares binders with.
        server.put(clara, "", new JSONObject().put("user_type", 120));
        // The contact's user_id is looked up by email. No relation exists with this user yet.
        server.add(clara, "contacts", new JSONObject().put("user_id", server.findObject("email", "dana@example.com"))
                .put("first_name", "Dana").put("email", "dana@example.com"));
        // Signing in a second time happens after the server writes, and the contact manager is
        // then taken from this session rather than through reInit.
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "clara@example.com", "Clara", "Client", "external");
        MEPContactManager contacts = MEPCoreManager.getInstance().getMEPContactManager();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, null);
        // A relation with the third user, made by email.
        relations.createRelation("erin@example.com", null, new Outcome<>());

        Names found = new Names();
        contacts.search("example.com", null, 0, true, true, true, true, found);
        // A query matching both users' email domain returns the new relation first and the seeded
        // contact second.
        assertEquals(List.of("Erin", "Dana"), found.names);
        // The seeded contact is now made a relation too, by email in the fifth argument.
        relations.createRelation(null, null, null, "", "dana@example.com", null, null, null, false, new Outcome<>());

        // Once the contact is also a relation, no unsorted collaborators remain.
        assertEquals(0, contacts.retrieveUnsortedCollaborators().size());
        Names later = new Names();
        contacts.search("DANA", null, 0, true, true, true, true, later);
        // After becoming a relation, the contact still turns up in search, and only once.
        assertEquals(List.of("Dana"), later.names);
    }

    @Test
    public void anOnlyActiveSearchFindsColleaguesAndNoClients() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.signIn(app, "alan.k@example.com", "Alan", "Kay", "smalltalk");
        MyProfileInteractorImpl.getInstance().createOrg("PARC", "pro", new Outcome<>());
        // The org id is read after createOrg so that the group_users writes below land in this
        // org.
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register("adele@example.com", "Adele", "Goldberg", "st80", "UTC", new Outcome<>());
        login.register("andy.h@example.com", "Andy", "Hertzfeld", "mac", "UTC", new Outcome<>());
        // The org's administrator adds a colleague and a client.
        CoreServer server = CoreServer.getInstance();
        // A member added with no user_type.
        server.add(orgId, "group_users", new JSONObject().put("user_id", server.findObject("email", "adele@example.com")));
        // A member added with user_type 120, the member the test name calls a client.
        server.add(orgId, "group_users", new JSONObject().put("user_id", server.findObject("email", "andy.h@example.com"))
                .put("user_type", 120));
        // Runs after the server writes and before the contact manager is fetched.
        MEPCoreManager.getInstance().reInit();
        MEPContactManager contacts = MEPCoreManager.getInstance().getMEPContactManager();

        Names active = new Names();
        // The fourth argument is the only difference from the search below. With it set to true,
        // the member carrying user_type 120 is left out.
        contacts.search("", null, 0, true, false, false, false, active);
        // An empty query matches every member. They come back as the signed-in user first, then
        // the member without a user_type.
        assertEquals(List.of("Alan", "Adele"), active.names);
        Names everyone = new Names();
        contacts.search("", null, 0, false, false, false, false, everyone);
        assertEquals(List.of("Alan", "Adele", "Andy"), everyone.names);
    }
}
