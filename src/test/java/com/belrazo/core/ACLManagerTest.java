package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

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

        MEPCoreManager.getInstance().getGroupManager().refreshGroupObject(orgId);
        ACLManager acl = MEPCoreManager.getInstance().getACLManager();

        assertTrue(profile.getUserRole().canStartMeet());
        assertFalse(acl.canStartMeet());
        assertFalse(acl.canScheduleMeet());
        assertTrue(acl.canShareScreen());
        assertFalse(acl.canDownloadAndShareMeetRecord());
        assertTrue(acl.canStartConversation());
    }
}
