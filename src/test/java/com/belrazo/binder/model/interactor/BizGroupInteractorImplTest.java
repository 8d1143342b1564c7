/*
 * Robolectric tests that sign a user in against the in-process CoreServer and create an org. They
 * seed that org straight through the server with units, memberships and a public team, then check
 * what BizGroupInteractorImpl and the core managers report back. Each test registers a second user
 * with LoginInteractorImpl first, so that findObject can resolve that user's id for the seeded
 * memberships. Results come back through Outcome recorders, which are read right after each call
 * with no looper idling, so these calls must have answered by the time they return.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BizGroupInteractorImplTest {

    @Test
    public void theOrgsUnitsMembersAndTeamsAreFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.signIn(app, "ken@example.com", "Ken", "Thompson", "unix");
        // The org must exist before getOrgId is read, because every record seeded below is written
        // under that id.
        MyProfileInteractorImpl.getInstance().createOrg("Bell Labs", "pro", new Outcome<>());
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        new LoginInteractorImpl().register("dmr@example.com", "Dennis", "Ritchie", "c", "UTC", new Outcome<>());
        // The org's administrator lays out a unit, a sub unit with a member, and a public team.
        CoreServer server = CoreServer.getInstance();
        // Dennis's user id is looked up by email and reused as user_id in both the unit membership
        // and the team membership.
        String dennis = server.findObject("email", "dmr@example.com");
        String research = server.add(orgId, "org_units", new JSONObject().put("name", "Research"));
        // Setting parent to the Research id makes this a sub unit, so the root listing below
        // expects Research alone at the top with Unix room as its first sub unit.
        String unix = server.add(orgId, "org_units", new JSONObject().put("name", "Unix room").put("parent", research));
        // Dennis is placed only in the sub unit, which is why the member listing of the root unit
        // further down expects zero members.
        server.add(orgId, "group_users", new JSONObject().put("user_id", dennis).put("unit_id", unix));
        // The team id is given explicitly so that the same "team-c" can be used as the team's own
        // record key and in the public team search below.
        server.add(orgId, "org_public_teams", "team-c", new JSONObject().put("group_id", "team-c").put("group_name", "C"));
        // Membership is stored under the team's id rather than the org's, and this is what
        // fetchTeamMembers returns at the end.
        server.add("team-c", "group_users", new JSONObject().put("user_id", dennis));
        // Signed in again, the managers are built on the org.
        ExampleApp.signIn(app, "ken@example.com", "Ken", "Thompson", "unix");
        BizGroupInteractorImpl org = new BizGroupInteractorImpl();

        Outcome<Collection<BizGroupUnit>> roots = new Outcome<>();
        org.retrieveRootGroupUnits(roots);
        assertEquals(1, roots.value.size());
        BizGroupUnit root = roots.value.iterator().next();
        assertEquals("Research", root.getName());
        assertEquals("Unix room", root.getSubUnits().get(0).getName());
        Outcome<List<BizGroupUnit>> units = new Outcome<>();
        // The upper-case query still finds "Unix room", so the unit search is expected to ignore
        // case.
        org.searchGroupUnits(root, "UNIX", units);
        assertEquals(unix, units.value.get(0).getId());

        Outcome<List<BizGroupMember>> inRoot = new Outcome<>();
        // The root holds no direct members, so an empty list is expected even though its sub unit
        // has one.
        org.retrieveGroupMembers(root, 0, 10, inRoot);
        assertEquals(0, inRoot.value.size());
        Outcome<List<BizGroupMember>> found = new Outcome<>();
        // With no unit given, the search runs across the org, and the lower-case fragment "ritch"
        // matches the last name Ritchie.
        org.searchGroupMembers(null, "ritch", 0, 10, found);
        assertEquals(1, found.value.size());
        assertEquals("Dennis", found.value.get(0).getFirstName());

        Outcome<Collection<UserTeam>> teams = new Outcome<>();
        org.subscribePublicTeam(teams);
        UserTeam team = teams.value.iterator().next();
        assertEquals("C", team.getName());
        // The unknown "team-none" is skipped, so the only match, at index 0, must equal the team
        // delivered by the subscription.
        assertEquals(team, MEPCoreManager.getInstance().getMEPContactManager()
                .searchPublicTeams(List.of("team-none", "team-c")).get(0));
        Outcome<List<BizGroupMember>> members = new Outcome<>();
        MEPCoreManager.getInstance().getTeamManager().fetchTeamMembers(team, members);
        assertEquals(dennis, members.value.get(0).getUserId());
    }

    @Test
    public void aMemberIsFoundByEmailOrUserId() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "rob.p@example.com", "Rob", "Pike", "plan9");
        MyProfileInteractorImpl.getInstance().createOrg("Plan 9", "pro", new Outcome<>());
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        new LoginInteractorImpl().register("russ@example.com", "Russ", "Cox", "go", "UTC", new Outcome<>());
        CoreServer server = CoreServer.getInstance();
        String russ = server.findObject("email", "russ@example.com");
        // Russ joins the org with no unit_id; both lookups below still find him as a member.
        server.add(orgId, "group_users", new JSONObject().put("user_id", russ));
        BizGroupInteractorImpl org = new BizGroupInteractorImpl();

        Outcome<BizGroupMember> byEmail = new Outcome<>();
        org.checkEmailRegistered("russ@example.com", byEmail);
        Outcome<BizGroupMember> byId = new Outcome<>();
        org.queryBizGroupMemberByUserId(russ, byId);
        Outcome<BizGroupMember> nobody = new Outcome<>();
        // An unregistered email completes normally ("done") with a null member rather than
        // reporting an error.
        org.checkEmailRegistered("nobody@example.com", nobody);

        assertEquals("Russ", byEmail.value.getFirstName());
        assertEquals(byEmail.value.getId(), byId.value.getId());
        assertEquals("done", nobody.result);
        assertNull(nobody.value);
    }
}
