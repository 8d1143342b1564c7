package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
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
public class XeAgentInteractorImplTest {

    @Test
    public void agentsAreListedAndFollowedAndImportIntoABinder() throws Exception {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "xe@example.com", "Xe", "Agent", "pw");
        // An agent on the user's desktop registers with the server.
        CoreServer.getInstance().add(sdk.getUserId(), "agents", new JSONObject().put("name", "desk"));
        List<XeAgent> created = new ArrayList<>();
        XeAgentInteractorImpl agents = new XeAgentInteractorImpl();
        agents.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), new XeAgentInteractor.OnXeAgentCallback() {
            public void onAgentsCreated(List<XeAgent> list) {
                created.addAll(list);
            }

            public void onAgentsUpdated(List<XeAgent> list) {
            }

            public void onAgentsDeleted(List<XeAgent> list) {
            }
        });
        Outcome<List<XeAgent>> listed = new Outcome<>();
        agents.subscribeAgents(listed);
        assertEquals(1, listed.value.size());
        CoreServer.getInstance().add(sdk.getUserId(), "agents", new JSONObject().put("name", "laptop"));
        assertEquals(1, created.size());

        Outcome<UserBinder> binder = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Imports", binder);
        Entry entry = new Entry();
        entry.setId("entry-1");
        Outcome<Void> imported = new Outcome<>();
        agents.importEntryTo(created.get(0), entry, binder.value.getBinderId(), imported);
        Outcome<Void> nowhere = new Outcome<>();
        agents.importEntryTo(created.get(0), entry, "board-none", nowhere);
        assertEquals("done", imported.result);
        assertEquals("error 404", nowhere.result);
    }
}
