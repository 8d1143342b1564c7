/*
 * Checks how ACLManager combines a user's role with org settings. Tags set on the org can switch
 * off what the role permits, and an acl set on the member narrows it further once the server
 * announces the role change. Each test signs in, creates an org, changes data on CoreServer and
 * then reads the manager's answers.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ACLManagerTest {

    @Test
    public void anOrgSettingTurnsOffWhatTheRoleAllows() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "grace.h@example.com", "Grace", "Hopper", "cobol");
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("Navy", "pro", ExampleApp.print("create org"));
        String orgId = profile.getOrgId();
        assertEquals("Navy", profile.getOrgName());
        // The org's administrator turns calls and copying off.
        CoreServer.getInstance().put(orgId, "", new JSONObject()
                .put("group_tags", "{\"Enable_Call\":\"0\",\"enable_copy_to\":\"false\"}"));

        // The group manager reads the org again so the ACL manager sees the new tags.
        MEPCoreManager.getInstance().getGroupManager().refreshGroupObject(orgId);
        ACLManager acl = MEPCoreManager.getInstance().getACLManager();

        // The role alone still allows starting a meet; only the ACL manager's answer is turned
        // off.
        assertTrue(profile.getUserRole().canStartMeet());
        assertFalse(acl.canStartMeet());
        assertFalse(acl.canScheduleMeet());
        // Screen sharing and starting conversations are expected to stay allowed under these tags.
        assertTrue(acl.canShareScreen());
        assertFalse(acl.canDownloadAndShareMeetRecord());
        assertTrue(acl.canStartConversation());
    }

    @Test
    public void theRoleTheOrgGivesTakesAwayWhatTheOrgAllows() throws Exception {
        String userId = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "barbara.l@example.com", "Barbara", "Liskov", "clu")
                .getUserId();
        MyProfileInteractor profile = MyProfileInteractorImpl.getInstance();
        profile.createOrg("MIT", "pro", ExampleApp.print("create org"));
        MEPCoreManager.getInstance().getGroupManager().refreshGroupObject(profile.getOrgId());
        ACLManager acl = MEPCoreManager.getInstance().getACLManager();
        assertTrue(acl.canStartMeet());
        assertTrue(acl.canStartConversation());

        // The org's administrator gives the member a role; the server tells the user it changed.
        CoreServer server = CoreServer.getInstance();
        // The test takes the first group_users entry as the signed-in member.
        String member = server.items(profile.getOrgId(), "group_users").get(0);
        server.put(profile.getOrgId(), member, new JSONObject().put("acl",
                "{\"meet\":{\"can_start_instant_meet\":false},\"chat\":{\"can_invite_from_contact\":false}}"));
        // Publishing USER_ROLE_UPDATED on the user's channel is what makes the manager pick up the
        // new acl; no refresh is called.
        server.publish(userId + "/user", new JSONObject().put("event",
                new JSONArray().put(new JSONObject().put("name", "USER_ROLE_UPDATED"))));

        assertFalse(acl.canStartMeet());
        assertTrue(acl.canShareScreen());
        assertFalse(acl.canStartConversation());
        // Rules not named in the member's acl keep their allowed state.
        assertTrue(acl.canDeleteConversation());
    }
}
