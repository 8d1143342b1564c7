/*
 * Checks that GroupManager reads an org's web app configs, office hours and bot users, finds an
 * org for a signed-in user who has none, and passes org changes on to subscribers and ACLManager
 * in the same session. Each test signs in through ExampleApp and creates an org through
 * MyProfileInteractor. It then writes objects straight into CoreServer with put and add, and
 * drives the GroupManager taken from MEPCoreManager. Outcome collects each callback's result
 * string and value.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BotUser;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.WebAppConfig;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.OfficeHourConfig;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {

    @Test
    public void theOrgsAppConfigOfficeHoursAndBotsAreRead() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "org.admin@example.com", "Org", "Admin", "pw");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Workshop", "pro", new Outcome<>());
        String orgId = profile.getOrgId();
        CoreServer server = CoreServer.getInstance();
        // An empty item id addresses the object's own properties. The lookup below goes by the
        // webapp_id property: retrieving "wa7" finds this object, which is stored as "webapp-7".
        server.put("webapp-7", "", new JSONObject().put("webapp_id", "wa7").put("webapp_name", "Portal")
                .put("is_universal", false));
        // office_hour holds its JSON as a string, not as a nested object; the days come back in
        // this order, Monday at index 0 and the closed Sunday at index 1.
        server.put(orgId, "", new JSONObject().put("office_hour", "{\"weekdays\":[{\"day_of_week\":\"MONDAY\","
                + "\"start_time\":\"09:00\",\"end_time\":\"17:00\"},{\"day_of_week\":\"SUNDAY\",\"is_close\":true}]}"));
        server.add(orgId, "group_bot_users", new JSONObject().put("first_name", "Helper"));
        GroupManager groups = MEPCoreManager.getInstance().getGroupManager();
        // The refresh comes after the writes above, so the group object is read with them in
        // place.
        groups.refreshGroupObject(orgId);

        Outcome<WebAppConfig> unknown = new Outcome<>();
        groups.retrieveAppConfig("wa-none", unknown);
        // A lookup of an unknown id fails with 404, and afterwards getAppConfig still reports a
        // universal config.
        assertEquals("error 404", unknown.result);
        assertTrue(groups.getAppConfig().isUniversal());
        // A successful retrieval replaces what getAppConfig reports: the stored is_universal
        // false.
        groups.retrieveAppConfig("wa7", new Outcome<>());
        assertFalse(groups.getAppConfig().isUniversal());

        List<OfficeHourConfig> hours = groups.getOfficeHours();
        assertEquals("09:00", hours.get(0).getStartTime());
        assertTrue(hours.get(1).isClosed());

        Outcome<List<BotUser>> bots = new Outcome<>();
        groups.fetchBots(bots);
        assertEquals("Helper", bots.value.get(0).getFirstName());
    }

    @Test
    public void theOrgAtTheSdksOwnDomainStandsForAUserWithoutOne() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "desk.owner@example.com", "Desk", "Owner", "pw");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Front desk", "pro", new Outcome<>());
        String orgId = profile.getOrgId();
        // The second user, signed in next, is in no org; refreshMockGroup then resolves to the org
        // marked here by org_domain, so the group object is named "Front desk".
        CoreServer.getInstance().put(orgId, "", new JSONObject().put("org_domain", "example-api-key"));
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "desk.guest@example.com", "Desk", "Guest", "pw");
        GroupManager groups = MEPCoreManager.getInstance().getGroupManager();
        groups.refreshMockGroup(new Outcome<>());
        assertTrue(groups.hasValidGroup());
        assertEquals("Front desk", groups.getGroupObject().getName());
    }

    @Test
    public void anOrgChangeReachesTheGroupManagerInTheSameSession() throws Exception {
        // The returned user id is needed later to rename this user's membership.
        String userId = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "ivan.s@example.com", "Ivan", "Sutherland", "sketchpad")
                .getUserId();
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Sketchpad", "pro", new Outcome<>());
        String orgId = profile.getOrgId();
        GroupManager groups = MEPCoreManager.getInstance().getGroupManager();
        groups.refreshGroupObject(orgId);
        ACLManager acl = MEPCoreManager.getInstance().getACLManager();
        List<String> told = new ArrayList<>();
        // Only onUpdated and onError are recorded, so the expected list holds only update notices.
        groups.getGroupObject().subscribe(new GroupObject.OnSubscribeListener() {
            public void onSubscribed() {
            }

            public void onUpdated() {
                told.add("updated");
            }

            public void onError(int errorCode, String message) {
                told.add("error " + errorCode);
            }
        });
        // Before any tag change, the org's defaults allow starting a meet.
        assertTrue(acl.canStartMeet());

        // The org's administrator turns calls off; the server tells the org's subscribers.
        CoreServer server = CoreServer.getInstance();
        // group_tags is a JSON string, and Enable_Call "0" turns calls off. canStartMeet reads
        // false right after the GROUP_UPDATED event on the org's group topic, with no wait
        // between.
        server.put(orgId, "", new JSONObject().put("group_tags", "{\"Enable_Call\":\"0\"}"));
        server.publish(orgId + "/group", new JSONObject().put("event",
                new JSONArray().put(new JSONObject().put("name", "GROUP_UPDATED"))));
        assertFalse(acl.canStartMeet());
        // A member changed in this session is told of as well.
        Outcome<Void> renamed = new Outcome<>();
        new BizGroupInteractorImpl().updateGroupMember(userId, "", "Ivan E.", "", renamed);
        assertEquals("done", renamed.result);
        // There are two updates: one from the published GROUP_UPDATED event and one from the
        // member rename, and no error was reported.
        assertEquals(List.of("updated", "updated"), told);
    }
}
